/*
 * Swing viewer that parses JSON text, typed in or loaded from a file, into a browsable tree.
 * OKAction and LoadAction both hand the text to JsonTreeModel.parseJson, which rebuilds the root
 * and sets the colour in the shared JsonCellRenderer; each action then expands the root and its
 * direct children. Nested objects and arrays are built lazily: addTreeNode puts a Dummy
 * placeholder under each container node, and JsonTreeExpansionListener swaps it for real children
 * on first expansion. main sets fonts and logging, then must call initUI before the frame is
 * shown.
 */
package quararix.oltp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SpringLayout;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONException;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class ShowJSON extends JFrame {
	private static final long serialVersionUID = 1L;
	private JLabel inputLabel;
	private JTextArea input;
	private JButton ok;
	private JButton clear;
	private JButton loadFile;
	private JTree tree;

	/**
	 * Placeholder child holding a JSONObject or JSONArray that has not yet been turned into nodes;
	 * because it exists as a child, its parent shows as expandable.
	 */
	public class Dummy extends DefaultMutableTreeNode {
		private final Object value;

		public Dummy(Object value) {
			this.value = value;
		}
	}

	public class JsonTreeExpansionListener implements TreeExpansionListener {

		public void treeCollapsed(TreeExpansionEvent event) {
		}

		/**
		 * Loads a node's children on its first expansion. If the first child is a Dummy, it is
		 * removed, its value is expanded through addTreeNode, and reload tells the tree the
		 * structure changed. Later expansions find real children and do nothing, so collapsing a
		 * node keeps its loaded children.
		 */
		public void treeExpanded(TreeExpansionEvent event) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) event
					.getPath().getLastPathComponent();
			TreeNode child = node.getFirstChild();
			if (child instanceof Dummy) {
				node.remove(0);
				addTreeNode(node, ((Dummy) child).value);
				jsonTreeModel.reload(node);
			}
		}
	}

	public class JsonCellRenderer extends DefaultTreeCellRenderer {
		/**
		 * Foreground applied to every cell, set by parseJson: black after a successful parse, red
		 * after a parse error; while null, before any parse, the default colour stays.
		 */
		private Color color;
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			Component c = super.getTreeCellRendererComponent(tree, value, sel,
					expanded, leaf, row, hasFocus);
			if (color != null) {
				c.setForeground(color);
			}
			return c;
		}
	}

	public class OKAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		/**
		 * Expanding each direct child fires treeExpanded, so one further level of nested
		 * containers is built at once. The isLeaf check skips an error root or an empty object or
		 * array, where getFirstChild would throw.
		 */
		public void actionPerformed(ActionEvent e) {
			jsonTreeModel.parseJson(input.getText());
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) jsonTreeModel
					.getRoot();
			if (root != null && !root.isLeaf()) {
				tree.expandPath(new TreePath(new Object[] { root }));
				for (DefaultMutableTreeNode child = (DefaultMutableTreeNode) root
						.getFirstChild(); child != null; child = child
						.getNextSibling()) {
					tree.expandPath(new TreePath(new Object[] { root, child }));
				}
			}
		}
	}

	public class ClearAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent e) {
			input.setText("");
		}
	}

	public class LoadAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		/**
		 * Created on first use and kept, so later clicks reuse the same chooser and the folder it
		 * was last in.
		 */
		JFileChooser chooser;

		public void actionPerformed(ActionEvent e) {
			if (chooser == null) {
				chooser = new JFileChooser();
			}
			if (chooser.showOpenDialog(ShowJSON.this) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				// Reads the whole file in 4096-byte chunks and then decodes it as UTF-8.
				byte[] buff = new byte[4096];
				int readed;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					FileInputStream in = new FileInputStream(file);
					while ((readed = in.read(buff)) > 0) {
						out.write(buff, 0, readed);
					}
					in.close();
					String content = out.toString("UTF-8");
					// Strips a JavaScript assignment wrapper down to the text from the first '{'
					// to the last '}'. For example, window.offline_rmis_map = {"a":1}; becomes
					// {"a":1}.
					if (content.startsWith("window.offline_rmis_map =")) {
						int index = content.indexOf('{');
						int endIndex = content.lastIndexOf('}');
						content = content.substring(index, endIndex + 1);
					}
					// Runs the same parse-and-expand steps as OKAction, but on the file content;
					// the text area is left unchanged.
					jsonTreeModel.parseJson(content);
					DefaultMutableTreeNode root = (DefaultMutableTreeNode) jsonTreeModel
							.getRoot();
					if (root != null && !root.isLeaf()) {
						tree.expandPath(new TreePath(new Object[] { root }));
						for (DefaultMutableTreeNode child = (DefaultMutableTreeNode) root
								.getFirstChild(); child != null; child = child
								.getNextSibling()) {
							tree.expandPath(new TreePath(new Object[] { root,
									child }));
						}
					}
				} catch (IOException ex) {
					// A failed read is only logged, and the tree keeps its previous content
					// because parseJson was never reached.
					Logger.getLogger(this.getClass()).error(ex.getMessage(), ex);
				}
			}
		}
	}

	public class JsonTreeModel extends DefaultTreeModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Starts with no root, so the tree is empty until the first parse.
		 */
		public JsonTreeModel() {
			super(null);
		}

		/**
		 * Replaces the whole tree on each call. Text starting with '[' is read as an array, and
		 * anything else as an object. Each top-level array element gets a node labelled with its
		 * index and the character length of its string form, grouped by DecimalFormat: an element
		 * printing as 1234 characters gives [0]----------1,234. Unlike nested containers, these
		 * elements go straight to addTreeNode, so their first level is built eagerly.
		 */
		public void parseJson(String jsonString) {
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("Json");
			setRoot(root);
			jsonCellRender.color = Color.BLACK;
			try {
				if (jsonString.charAt(0) == '[') {
					JSONArray array = JSONArray.fromString(jsonString);
					for (int i = 0; i < array.length(); i++) {
						Object obj = array.get(i);
						DefaultMutableTreeNode child = new DefaultMutableTreeNode(
								"[" + i + "]----------"
										+ new DecimalFormat("#,##0")
												.format(String.valueOf(obj)
														.length()));
						root.add(child);
						addTreeNode(child, obj);
					}
				} else {
					JSONObject json = JSONObject.fromString(jsonString);
					addTreeNode(root, json);
				}
			} catch (JSONException e) {
				// On a JSONException, the root becomes a single error node, which the renderer
				// shows in red.
				jsonCellRender.color = Color.RED;
				setRoot(new DefaultMutableTreeNode("Error Parsing:"
						+ e.getMessage()));
			}

		}

	}

	/**
	 * Builds the nodes for one value under parent. Each object key or array index gets a child
	 * labelled with its name, dashes and the length of the value's string form. A container value
	 * gets only a Dummy, to be loaded later. A scalar value recurses into the last branch, which
	 * appends ':value' to that child's own label: key a with value 5 gives a----------1:5.
	 */
	private void addTreeNode(DefaultMutableTreeNode parent, Object obj) {
		if (obj instanceof JSONObject) {
			JSONObject json = (JSONObject) obj;
			Iterator it = json.keys();
			while (it.hasNext()) {
				Object key = it.next();
				Object value = json.get((String) key);
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(key
						+ "----------"
						+ new DecimalFormat("#,##0").format(String
								.valueOf(value).length()));
				parent.add(child);
				if (value instanceof JSONObject || value instanceof JSONArray) {
					child.add(new Dummy(value));
				} else {
					addTreeNode(child, value);
				}
			}
		} else if (obj instanceof JSONArray) {
			JSONArray array = (JSONArray) obj;
			for (int i = 0; i < array.length(); i++) {
				Object object = array.get(i);
				DefaultMutableTreeNode child = new DefaultMutableTreeNode("["
						+ i + "]----------"
						+ new DecimalFormat("#,##0").format(String.valueOf(
								object).length()));
				parent.add(child);
				if (object instanceof JSONObject || object instanceof JSONArray) {
					child.add(new Dummy(object));
				} else {
					addTreeNode(child, object);
				}
			}
		} else {
			parent.setUserObject(parent.getUserObject() + ":" + obj);
		}
	}

	public static void main(String args[]) {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		Logger.getLogger("quararix.freequery").setLevel(Level.DEBUG);

		// Font keys are gathered first and overwritten in a second loop, so the defaults table is
		// not written while its keys are being enumerated.
		Set<Object> keys = new HashSet<>();
		UIDefaults uiDefaults = UIManager.getDefaults();
		for (Enumeration enumeration = uiDefaults.keys(); enumeration
				.hasMoreElements();) {
			Object key = enumeration.nextElement();
			Object val = uiDefaults.get(key);
			if (val instanceof Font) {
				keys.add(key);
			}
		}
		// 设置默认字体
		Font defaultFont = new Font(StringUtil.getLanguageValue("Arial"),
				Font.PLAIN, 12);
		// Every Font default is replaced with the same plain 12-point font.
		for (Object key : keys) {
			uiDefaults.put(key, defaultFont);
		}

		ShowJSON app = new ShowJSON();
		app.setTitle("JSON" + StringUtil.getLanguageValue("Convert"));
		app.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Must run before setVisible, because it creates all the components and their layout
		// constraints.
		app.initUI();
		int width = 800;
		int height = 600;
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the 800x600 window; on a 1920x1080 screen it is placed at x 560, y 240.
		app.setBounds((int) (dim.getWidth() - width) / 2,
				(int) (dim.getHeight() - height) / 2, width, height);
		app.setVisible(true);

	}

	/**
	 * Initialised with the instance, before initUI runs, because initUI, the actions and parseJson
	 * all use this model and the renderer below.
	 */
	private JsonTreeModel jsonTreeModel = new JsonTreeModel();
	private JScrollPane treePane;

	private JsonCellRenderer jsonCellRender = new JsonCellRenderer();

	/**
	 * Uses one SpringLayout. The label spans x 10 to 100, and the input spans from x 110 to 100 px
	 * short of the right edge. The three buttons are stacked in a 50 px column ending 30 px from
	 * the right, at y 8, 50 and 92. The tree fills the space below the input with 10 px margins.
	 */
	private void initUI() {
		Container contentPane = this.getContentPane();
		SpringLayout layout = new SpringLayout();
		this.setLayout(layout);

		inputLabel = new JLabel();
		inputLabel.setText(StringUtil.getLanguageValue("EnterJSONtext")+":");
		contentPane.add(inputLabel);
		layout.putConstraint(SpringLayout.EAST, inputLabel, 100,
				SpringLayout.WEST, contentPane);
		layout.putConstraint(SpringLayout.WEST, inputLabel, 10,
				SpringLayout.WEST, contentPane);
		layout.putConstraint(SpringLayout.NORTH, inputLabel, 10,
				SpringLayout.NORTH, contentPane);

		input = new JTextArea();
		input.setLineWrap(true);
		input.setRows(10);
		input.setAutoscrolls(true);
		JScrollPane inputPane = new JScrollPane(input);
		contentPane.add(inputPane);
		layout.putConstraint(SpringLayout.EAST, inputPane, -100,
				SpringLayout.EAST, contentPane);
		layout.putConstraint(SpringLayout.WEST, inputPane, 110,
				SpringLayout.WEST, contentPane);
		layout.putConstraint(SpringLayout.NORTH, inputPane, 8,
				SpringLayout.NORTH, contentPane);

		ok = new JButton();
		ok.setMargin(new Insets(1, 1, 1, 1));
		ok.setAction(new OKAction());
		// setText must follow setAction, because setAction resets the button text from the
		// action's name, which these actions leave unset.
		ok.setText(StringUtil.getLanguageValue("OK"));
		contentPane.add(ok);
		layout.putConstraint(SpringLayout.EAST, ok, -30, SpringLayout.EAST,
				contentPane);
		layout.putConstraint(SpringLayout.WEST, ok, -80, SpringLayout.EAST,
				contentPane);
		layout.putConstraint(SpringLayout.NORTH, ok, 8, SpringLayout.NORTH,
				contentPane);

		clear = new JButton();
		clear.setMargin(new Insets(1, 1, 1, 1));
		clear.setAction(new ClearAction());
		clear.setText(StringUtil.getLanguageValue("Empty"));
		contentPane.add(clear);
		layout.putConstraint(SpringLayout.EAST, clear, -30, SpringLayout.EAST,
				contentPane);
		layout.putConstraint(SpringLayout.WEST, clear, -80, SpringLayout.EAST,
				contentPane);
		layout.putConstraint(SpringLayout.NORTH, clear, 50, SpringLayout.NORTH,
				contentPane);

		loadFile = new JButton();
		loadFile.setMargin(new Insets(1, 1, 1, 1));
		loadFile.setAction(new LoadAction());
		loadFile.setText(StringUtil.getLanguageValue("File"));
		contentPane.add(loadFile);
		layout.putConstraint(SpringLayout.EAST, loadFile, -30,
				SpringLayout.EAST, contentPane);
		layout.putConstraint(SpringLayout.WEST, loadFile, -80,
				SpringLayout.EAST, contentPane);
		layout.putConstraint(SpringLayout.NORTH, loadFile, 92,
				SpringLayout.NORTH, contentPane);

		tree = new JTree(jsonTreeModel);
		// The listener provides the lazy loading, and the renderer shown here is the same instance
		// whose colour parseJson sets.
		tree.addTreeExpansionListener(new JsonTreeExpansionListener());
		tree.setCellRenderer(jsonCellRender);
		tree.setAutoscrolls(true);
		treePane = new JScrollPane(tree);
		contentPane.add(treePane);
		layout.putConstraint(SpringLayout.EAST, treePane, -10,
				SpringLayout.EAST, contentPane);
		layout.putConstraint(SpringLayout.WEST, treePane, 10, SpringLayout.WEST,
				contentPane);
		layout.putConstraint(SpringLayout.SOUTH, treePane, -10,
				SpringLayout.SOUTH, contentPane);
		layout.putConstraint(SpringLayout.NORTH, treePane, 10,
				SpringLayout.SOUTH, inputPane);

	}

}
