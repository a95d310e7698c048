/*
 * Builds one combined stylesheet for a servlet response by streaming, in order, a fixed list of
 * CSS resources, every CSS file under an optional theme folder, the paths listed under
 * extensionPoints.css in the front-end configuration, and rules generated from system theme
 * settings. Each resource is read through GbkJsp.resourceLocator or the servlet context. Small
 * relative background images are inlined as base64 data URIs, and the text passes through
 * StringUtil.replaceLanguage for the user locale. The result is cached as UTF-8 bytes in a shared
 * map of soft references unless the dev environment is on. The colour helpers derive font, hover
 * and selection colours from configured hex colours for the custom skin.
 */
package quararix.util;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.Bootstrap;
import quararix.GbkJsp;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

import java.util.Base64;

public class CssUtil {
    /**
     * Used both as the line terminator of every emitted CSS line and as the text stripped from
     * base64 output.
     */
    public static final String LS = System.getProperty("line.separator");
    /**
     * Encoded with the platform default charset, like the per-line getBytes calls in includeFile.
     */
    public static final byte[] LS_BYTES = LS.getBytes();

    private static final Logger LOG = Logger.getLogger(CssUtil.class);

    /**
     * Keyed by the resource path actually read: the themed path when themeurl applies, else the
     * plain file name. Soft references let the garbage collector drop entries under memory
     * pressure, after which includeFile rebuilds them on the next request.
     */
    private static Map<String, SoftReference<byte[]>> cssCacheMap = new ConcurrentHashMap<String, SoftReference<byte[]>>();
    
    //前端配置文件
    private static JSONObject configuration;
    
    /**
     * Returns a fresh empty object when nothing was set, so callers can call has() without a null
     * check; that empty object is not stored.
     */
    public static JSONObject getConfiguration() {
    	return configuration == null ? new JSONObject() : configuration;
    }
    
    public static void setConfiguration(JSONObject configuration) {
    	CssUtil.configuration = configuration;
    }
    
    /**
     * Output order is fixed: the built-in list, then the theme folder, then extension CSS, then
     * the chromeframe font file, then generated skin rules. Because later CSS rules win over
     * earlier ones of equal specificity, moving a step changes which styles take effect.
     */
    public static void merge(HttpServletRequest request,
                             HttpServletResponse response) throws Exception {
        // Empties the whole cache for all paths before anything is read, so this request and later
        // ones rebuild every file from its source.
        if ("true".equals(request.getParameter("clearcache"))) {
            clearCache();
            System.gc();
        }

        // The order of this list is the order the files appear in the response, which decides
        // cascade precedence between them.
        String[] fileNames = new String[] {"/vision/css/normalize.css",
                "/vision/css/font-awesome.css",
                "/vision/css/iconfont.css",
                "/vision/css/quararixIconfonts.css",
                "/vision/css/base.css",
                "/vision/css/login.css",
                "/vision/css/loading.css",
                "/vision/css/tree.css",
                "/vision/css/gridtree.css",
                "/vision/css/popupmenu.css",
                "/vision/css/mainview.css",
                "/vision/css/businessview.css",
                "/vision/css/businesstheme.css",
                "/vision/css/datasource.css",
                "/vision/css/permission.css",
                "/vision/css/banner.css",
                "/vision/css/querygrid.css",
                "/vision/css/dropdowncontrol.css",
                "/vision/css/dragTable.css",
                "/vision/css/frozenTable.css",
                "/vision/css/listview.css",
                "/vision/css/PropertyPanel.css",
                "/vision/css/relationpane.css",
                "/vision/css/codePress.css",
                "/vision/css/dpChart.css",
                "/vision/css/pagepanel.css",
                "/vision/css/tabpages.css",
                "/vision/css/dialog.css",
                "/vision/css/tabpanel.css",
                "/vision/css/common.css",
                "/vision/css/OlapQuery.css",
                "/vision/css/scheduleplane.css",
                "/vision/css/lwtab.css",
                "/vision/css/logger.css",
				"/vision/css/portal.css",
				"/vision/css/FormatEditor.css",
				"/vision/css/multicalendar.css",
				"/vision/css/chartSetting.css",
				"/vision/css/layer.css",
                "/vision/css/treegrid.css",
                "/vision/js/thirdparty/scrollbar/perfect_scrollbar.css",
    			"/vision/js/thirdparty/awesomplete/awesomplete.css",
    			"/vision/js/thirdparty/datepicker/datepicker.css",
    			"/vision/js/thirdparty/colorpicker/spectrum.css",
    			"/vision/js/thirdparty/select2/select2.css",
    			"/vision/css/baseframe.css",
    			"/vision/css/module.css",
    			"/vision/css/skin-default.css",
                "/vision/css/tableProperty.css",
				"/vision/css/base_scrollbar.css",
                "/vision/css/parameter.css"
                };

        // Each include writes and flushes into this one stream; it is closed only after the
        // generated rules at the end.
        OutputStream os = response.getOutputStream();
        includeFiles(os, request, response, fileNames);
        //主题
        String cssThemePath = request.getParameter("cssThemePath");
        // The theme path is a web path; it is mapped to a disk folder only to list its files,
        // while the files themselves are still read by web path in includeFile.
        if (null != cssThemePath) {
        	ServletContext themeContext = request.getSession().getServletContext();
        	String path = themeContext.getRealPath(cssThemePath);
        	String rootPath = themeContext.getRealPath("/");
        	if (path != null && rootPath != null) {
				File file = new File(path);
				// Both paths are compared in canonical form, so a theme path that resolves outside
				// the web application root adds nothing to the output.
				if (isInsideFolder(file, new File(rootPath))) {
					includeDirectoryFile(os, request, response, file, cssThemePath);
				}
        	}
        }
        
        //加载扩展点配置的css文件
        JSONObject jobj = getConfiguration();
    	// Each configured entry goes through includeFile unchanged, so extension CSS gets the same
    	// theme lookup, image inlining and caching as built-in files.
    	if(jobj != null && jobj.has("extensionPoints")) {
    		JSONObject extensionPoints = jobj.getJSONObject("extensionPoints");
    		if(extensionPoints != null && extensionPoints.has("css")) {
    			JSONArray cssList = extensionPoints.getJSONArray("css");
    			for(int i=0;i<cssList.length();i++){
					includeFile(os, request, response,cssList.getString(i));
				}
    		}
    	}

        String userAgent = request == null ? null : request.getHeader("User-Agent");
        // Browsers whose User-Agent contains chromeframe get one extra font stylesheet after
        // everything else.
        if (userAgent != null && userAgent.contains("chromeframe")) {
            includeFile(os, request, response, "/vision/css/fontforchromeframe.css");
        }
        // A failure while building skin rules is only logged, so the files already written still
        // reach the client and the stream is still closed.
        try {
        	initSysUiStyle(os, request, response);
        } catch (Exception e) {
        	LOG.error(e.getMessage(), e);
        }
        os.close();
    }

    public static void includeFiles(OutputStream os, HttpServletRequest req,
                                    HttpServletResponse resp, String[] fileNames) throws Exception {
        if (fileNames != null && fileNames.length > 0) {
            for (String fileName : fileNames) {
                includeFile(os, req, resp, fileName);
            }
        }
    }

    /**
     *
     * @param os
     * @param req
     * @param resp
     * @param fileName
     *            is a string like "/vision/css/common.css"
     * @throws Exception
     */
    public static void includeFile(OutputStream os, HttpServletRequest req,
                                   HttpServletResponse resp, String fileName) throws Exception {
        String key = fileName;
        String themeFileName = null;

        // With themeurl "themes/dark/", "/vision/css/base.css" becomes
        // "/vision/themes/dark/css/base.css"; the first eight characters are cut as the /vision/
        // prefix, so the path is expected to begin with it.
        String themeUrl = req.getParameter("themeurl");
        boolean hasThemeUrl = !StringUtil.isNullOrEmpty(themeUrl);
        if (hasThemeUrl && fileName.contains("/vision/")) {
            themeFileName = "/vision/" + themeUrl + fileName.substring("/vision/".length());
            key = themeFileName;
        }
        // In the dev environment the cache is neither read nor written, so edits to CSS show up on
        // the next request.
        boolean isDevEnv = ConfigHelper.getInstance().isDevEnv();
        SoftReference<byte[]> ref = cssCacheMap.get(key);
        byte[] buff = null;
        // The soft reference is read once into buff, so a value collected between the check and
        // the write cannot yield null later.
        if (isDevEnv || ref == null || (buff = ref.get()) == null) {
            ServletContext servletContext = req.getSession()
                    .getServletContext();
            InputStream stream = null;

            // Lookup order is themed path via resourceLocator, themed path via servlet context,
            // then the plain path via both; a themed file that does not exist falls back to the
            // base file.
            if (themeFileName != null) {
                if (GbkJsp.resourceLocator != null)
                    stream = GbkJsp.resourceLocator.getResourceAsStream(themeFileName);

                if (stream == null) {
                    stream = servletContext.getResourceAsStream(themeFileName);
                }
            }
            if (stream == null) {
                if (GbkJsp.resourceLocator != null)
                    stream = GbkJsp.resourceLocator.getResourceAsStream(fileName);

                if (stream == null) {
                    stream = servletContext.getResourceAsStream(fileName);
                }
            }

            // A missing resource writes nothing, not even the header comment, and the rest of the
            // stylesheet continues.
            if (stream == null) {
                return;
            }

            // Each included file is preceded by a comment naming its requested path, which marks
            // file boundaries in the merged output.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(LS_BYTES);
            baos.write(("/** " + fileName + " */").getBytes());
            baos.write(LS_BYTES);

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf("background-image:");
                int jspIndex = line.indexOf(".jsp");
                // Lines without background-image:, lines mentioning .jsp, and lines starting with
                // a comment marker are copied unchanged.
                if (index == -1 || jspIndex > -1 || line.trim().startsWith("/*") ||
                    line.trim().startsWith("//")) {
                    baos.write(line.getBytes());
                    baos.write(LS_BYTES);
                    continue;
                }

                boolean replace = false;
                // The search for url( starts at the background-image: property, so an earlier url(
                // on the same line is ignored.
                index = line.indexOf("url(", index);

                if (index >= 0) {
                    index = index + "url(".length();
                    int endIndex = line.indexOf(')', index);
                    // When a quote follows url(, the image name is taken between the quotes
                    // instead of up to the closing parenthesis.
                    if (line.indexOf('\"', index) >= 0) {
                        index = line.indexOf('\"') + 1;
                        endIndex = line.indexOf('\"', index + 1);
                    }
                    if (line.indexOf('\'', index) >= 0) {
                        index = line.indexOf('\'') + 1;
                        endIndex = line.indexOf('\'', index + 1);
                    }
                    String imgName = line.substring(index, endIndex);
                    // Relative names are resolved against the parent of the CSS file's folder: for
                    // "/vision/css/base.css" the two lastIndexOf calls give 11 then 7, so
                    // "../images/a.png" becomes "/vision/images/a.png".
                    if (imgName.startsWith("../")) {
                        index = fileName.lastIndexOf('/');
                        if (index >= 0) {
                            index = fileName.lastIndexOf('/', index - 1);

                            imgName = fileName.substring(0, index + 1)
                                    + imgName.substring("../".length());

                            InputStream imgStream = null;
                            if (GbkJsp.resourceLocator != null) {
                                imgStream = GbkJsp.resourceLocator
                                        .getResourceAsStreamWithoutEncoding(imgName);
                            }
                            if (imgStream == null) {
                                imgStream = servletContext
                                        .getResourceAsStream(imgName);
                            }
                            if (imgStream != null) {
                                // Only images whose available() count is below 32000 bytes are
                                // inlined; larger images keep their original url line.
                                if (imgStream.available() < 32 * 1000) { // 转成base64，并去掉换行
                                    baos.write("background-image:url('data:".getBytes());
                                    // The MIME type comes from the servlet container's mapping of
                                    // the file extension.
                                    baos.write(servletContext.getMimeType(imgName).getBytes());

                                    baos.write(";base64,".getBytes());
                                    ByteArrayOutputStream bo = new ByteArrayOutputStream(); // FIXME,没关闭
                                    bo.write(Base64.getEncoder().encode(imgStream.readAllBytes()));
                                    String base64 = bo.toString();
                                    // Line separators are removed so the whole data URI stays on
                                    // one CSS line.
                                    base64 = StringUtil.replace(base64, LS, "");

                                    baos.write(base64.getBytes());
                                    baos.write("');".getBytes());
                                    baos.write(LS_BYTES);
                                    // The original line is not written afterwards, so the emitted
                                    // line holds only this background-image declaration.
                                    replace = true;
                                }
                                imgStream.close();
                            } else if (!imgName.contains("${ImageSuffix}")) {
                                LOG.warn(fileName + "@" + line + ":" + imgName);
                            }
                        }
                    } else if (!"about:blank".equals(imgName)) {
                        LOG.warn(fileName + "@" + line + ":" + imgName);
                    }
                }
                if (!replace) {
                    baos.write(line.getBytes());
                    baos.write(LS_BYTES);
                }
            }
            baos.close();
            reader.close();

            // Language replacement runs on the decoded text of the whole file after image
            // handling, using the locale of the current request.
            Locale locale = CommonUtil.getInstance().getUserLocale(req);
            String content = baos.toString("UTF-8");
            content = StringUtil.replaceLanguage(content, locale);

            buff = content.getBytes("UTF-8");

            // The stored bytes already include inlined images and language replacement, so later
            // hits skip all of that work.
            if (!isDevEnv) {
                ref = new SoftReference<byte[]>(buff);
                cssCacheMap.put(key, ref);
            }
        }

        // Written and flushed per file, so the client receives each file as soon as it is built.
        os.write(buff);
        os.flush();
    }
    
    /**
     * 为了主题文件夹下不用再手动添加css队列，这儿去合并文件夹下的所有css文件
     * 
     * @param os
     * @param request
     * @param response
     * @param file
     * @param cssThemePatch
     */
    public static void includeDirectoryFile(OutputStream os,
            HttpServletRequest request, HttpServletResponse response,
            File file, String cssThemePatch) throws Exception {
        // Expects file to be an existing directory. Children are handled in the order listFiles
        // returns, which the platform does not guarantee, so the relative order of theme files may
        // differ between servers.
        File[] childFiles = file.listFiles();
        for (int i = 0; i < childFiles.length; i++) {
            File childFile = childFiles[i];
            String fileName = childFile.getName();
            // Subfolders are walked recursively with the web path extended by the folder name;
            // folders whose names end with CVS are skipped.
            if (childFile.isDirectory() && !fileName.endsWith("CVS")) {
                includeDirectoryFile(os, request, response, childFile, cssThemePatch + "/" + fileName);
            } else if (childFile.isFile() && fileName.endsWith("css")) {
                includeFile(os, request, response, cssThemePatch + "/" + fileName);
            }
        }
    }

    
    public static void initSysUiStyle(OutputStream os,
    		HttpServletRequest request, HttpServletResponse response)
    		throws Exception {
    	// Skin rules are generated only when System_Theme is custom; every selector is scoped
    	// under .skin-custom, so they apply only inside that skin class.
    	StringBuffer cssStr = new StringBuffer("");
    	//从配置文件里取key=System_Theme
    	
    	String themeKey = Bootstrap.getSysConfigByKey(true , "System_Theme");
    	if ("custom".equals(themeKey)) {
			//设置系统logo
    		String logoBackgroundColor = getColor("Logo_Background_Color");
    		cssStr.append(".skin-custom .logo  {");
    		cssStr.append("background-color: ").append(logoBackgroundColor);
    		cssStr.append("}");
    		
    		//设置控件目录背景色
    		String treeBackgroundColor = getColor("Tree_Backgroud_Color");
    		// The tree text colour is black or white depending on whether the tree background is
    		// dark, keeping text readable on any configured colour.
    		String fontColor = getFontColor(treeBackgroundColor);
    		cssStr.append(".skin-custom ._leftTreePanelDiv,");
    		cssStr.append(".skin-custom .maxTreeWrapper:hover {");
    		cssStr.append("  background-color: ").append(treeBackgroundColor).append(";");
    		cssStr.append("  color: ").append(fontColor).append(";");
    		cssStr.append("}\n");
    		
    		cssStr.append(".skin-custom ._leftTreePanelDiv .tree_nodediv_Selected .tree_nodediv a:link, ");
    		cssStr.append(".skin-custom ._leftTreePanelDiv .row_highlight .tree_nodediv a:link, ");
    		cssStr.append(".skin-custom ._leftTreePanelDiv .tree_nodediv a:link {");
    		cssStr.append("color: ").append(fontColor).append(";");
    		cssStr.append("}\n");
    		
    		//设置主色调
    		String mainToneColor = getColor("Main_Tone_Color");
    		fontColor = getFontColor(mainToneColor);
    		cssStr.append(".skin-custom .main_tone_bgcolor, ");
    		cssStr.append(".skin-custom .main_tone_hover_bgcolor:hover, ");
    		cssStr.append(".skin-custom .main_tone_selected_bgcolor:hover, ");
    		cssStr.append(".skin-custom .slide-item:hover .bg, ");
    		cssStr.append(".skin-custom .slide-btn-panel.movable:hover .btn-bg, ");
    		cssStr.append(".skin-custom .slide-item:hover .taskbg, ");
    		cssStr.append(".skin-custom .taskpanel__body .slide-item:hover .bg,");
    		cssStr.append(".skin-custom .btn-default,");
    		cssStr.append(".skin-custom .el-button--primary,");
    		cssStr.append(".skin-custom .layui-layer-btn .layui-layer-btn0{");
    		cssStr.append("  background-color: ").append(mainToneColor).append(";");
    		cssStr.append("  color: ").append(fontColor).append(";");
    		cssStr.append("}\n");
    		
    		cssStr.append(".skin-custom .button-buttonbar-noimage:hover,");
    		cssStr.append(".skin-custom .el-button:hover,");
    		cssStr.append(".skin-custom .barbtn:hover {");
    		cssStr.append("  background-color: #ffffff;");
    		cssStr.append("  color: ").append(mainToneColor).append(";");
    		cssStr.append("}\n");
    		
    		// Hover and active states reuse the main tone with 0.8 and 0.9 alpha, e.g. "#1e95c1"
    		// gives "rgba(30, 149, 193, 0.8)".
    		String hoverColor = getOpacityColor(mainToneColor, "0.8");
    		cssStr.append(".skin-custom .button-buttonbar-noimage.btn-default:hover,");
    		cssStr.append(".skin-custom .el-button.el-button--primary:hover,");
    		cssStr.append(".skin-custom .barbtn.btn-default:hover {");
    		cssStr.append("  background-color: ").append(hoverColor).append(";");
    		cssStr.append("  color: ").append(fontColor).append(";");
    		cssStr.append("}\n");
    		
    		String activeColor = getOpacityColor(mainToneColor, "0.9");
    		cssStr.append(".skin-custom .button-buttonbar-noimage.btn-default:active,");
    		cssStr.append(".skin-custom .el-button.el-button--primary:active,");
    		cssStr.append(".skin-custom .barbtn.btn-default:active {");
    		cssStr.append("  background-color: ").append(activeColor).append(";");
    		cssStr.append("}\n");

    		cssStr.append(".skin-custom .main_tone_color, ");
    		cssStr.append(".skin-custom .main_tone_hover_color:hover, ");
    		cssStr.append(".skin-custom .main_tone_active_color.active, ");
    		cssStr.append(".skin-custom .main_tone_selected_color:hover,");
    		cssStr.append(".skin-custom .main_tone_selected_color.active {");
    		cssStr.append("  color: ").append(mainToneColor).append(";");
    		cssStr.append("}\n");
    		
    		cssStr.append(".skin-custom .main_tone_bordercolor, ");
    		cssStr.append(".skin-custom .main_tone_active_bordercolor.active, ");
    		cssStr.append(".skin-custom .main_tone_hover_bordercolor:hover, ");
    		cssStr.append(".skin-custom .main_tone_selected_bordercolor:hover, ");
    		cssStr.append(".skin-custom .main_tone_selected_bordercolor.active,");
    		cssStr.append(".skin-custom .btn-default,");
    		cssStr.append(".skin-custom .el-button:hover,");
    		cssStr.append(".skin-custom .el-button--primary,");
    		cssStr.append(".skin-custom .button-buttonbar-noimage:hover,");
    		cssStr.append(".skin-custom .layui-layer-btn .layui-layer-btn0,");
    		cssStr.append(".skin-custom .barbtn:hover{");
    		cssStr.append("  border-color:  ").append(mainToneColor).append(";");
    		cssStr.append("}\n");

    		cssStr.append(".skin-custom .base__main-header .logo:hover .base_sidebar_triangle {");
    		cssStr.append("  border-right-color:  ").append(mainToneColor).append(";");
    		cssStr.append("}\n");

    		// The near-tone background is the main tone shifted by getSelectColor and then given
    		// 0.8 alpha.
    		String selectColor = getOpacityColor(getSelectColor(mainToneColor), "0.8");
    		
    		cssStr.append(".skin-custom .main_tone_near_bgcolor, ");
    		cssStr.append(".skin-custom .main_tone_near_hover_bgcolor:hover {");
    		cssStr.append("  background-color: ").append(selectColor).append(";");
    		cssStr.append("  color: ").append(fontColor).append(";");
    		cssStr.append("}\n");
    		
    		//设置控件选中背景色
    		String opacityColor = getOpacityColor(mainToneColor, "0.3");
    		cssStr.append(".skin-custom ._leftTreePanelDiv .row_highlight > div > .tree_nodepaneTitle, ");
    		cssStr.append(".skin-custom ._leftTreePanelDiv .tree_nodediv_Selected > div >  .tree_nodepaneTitle, ");
    		cssStr.append(".skin-custom .tree-grid-container .datagrid-row-checked, ");
    		cssStr.append(".skin-custom .tree-grid-container .datagrid-row:hover {");
    		cssStr.append("  background-color: ").append(opacityColor).append(";");
    		cssStr.append("}\n");
    		
    		//设置左边导航栏
    		String leftNavigationColor = getColor("Left_Navigation_Color");
    		// Sidebar text and selected-item colours are fixed pairs picked only by whether the
    		// navigation background is dark.
    		if (isDark(leftNavigationColor)) {
    			fontColor = "#9aa8ba";
    			selectColor = "#FFFFFF";
    		}else {
    			fontColor = "#7d7e7e";
    			selectColor = "#000000";
    		}
    		cssStr.append(".skin-custom .base__sidebar-wrapper  {");
    		cssStr.append("  background-color: ").append(leftNavigationColor).append(";");
    		cssStr.append("  color: ").append(fontColor);
    		cssStr.append("}");
    		
    		cssStr.append(".skin-custom .sidebar-menu.active, .skin-custom .sidebar-menu:hover { ");
    		cssStr.append("  background-color: ").append(getSelectColor(leftNavigationColor)).append(";");
    		cssStr.append("  color: ").append(selectColor).append(";");
    		cssStr.append("}");
    		
    		
    		//设置主表格背景色
    		String mainTableBackgroundColor = getColor("Main_Table_Background_Color");
    		cssStr.append(".skin-custom .tabContainer, ");
    		cssStr.append(".skin-custom .default-tab-panel-header {");
    		cssStr.append("\t background-color: ").append(mainTableBackgroundColor).append(";");
    		cssStr.append("}");
    		
    		fontColor = getFontColor(mainTableBackgroundColor);
    		cssStr.append(".skin-custom .tab-btn-color,");
    		cssStr.append(".skin-custom .tab-btn-normal-middle-option3 {");
    		cssStr.append("color: ").append(fontColor).append(";");
    		cssStr.append("}");
		}

    	// Custom CSS from system configuration is appended after any generated rules, so its rules
    	// win over generated ones of equal specificity; it is written even when the theme is not
    	// custom.
    	String customStyleLongValue = Bootstrap.getSysConfigByKey(false, "CUSTOM_CSS_CODE");
        if(!(StringUtil.isNullOrEmpty(customStyleLongValue))) {
			cssStr.append(customStyleLongValue);
        }

        byte[] buff = null;
        buff = cssStr.toString().getBytes("UTF-8");
    	
        os.write(buff);
    	os.flush();
    }

    /**
     * For the five known keys an empty or DEFAULT setting falls back to a built-in hex colour; any
     * other key returns the stored value as is, which may be null or empty.
     */
    private static String getColor(String key) throws Exception {
    	String value = Bootstrap.getSysConfigByKey(true, key);
    	if (StringUtil.isNullOrEmpty(value) || "DEFAULT".equals(value)) {
    		switch (key) {
			case "Logo_Background_Color":
				value = "#1e2231"; 
				break;
			case "Main_Tone_Color":
				value = "#1e95c1"; 
				break;
			case "Left_Navigation_Color":
				value = "#282d40"; 
				break;
			case "Main_Table_Background_Color":
				value = "#f5f5f5"; 
				break;
			case "Tree_Backgroud_Color":
				value = "#f9fafc"; 
				break;
			default:
				break;
			}
		}
    	
    	return value;
    }
    
   /**
    * Uses the HSL lightness (min + max) / 2 over 255, with the halving done in integer arithmetic.
    * For "#1e95c1", min 30 and max 193 give 111 / 255.0 ≈ 0.435, below 0.5, so it counts as dark.
    */
   public static boolean isDark(String colorStr){
        Color color = toColorFromString(colorStr);
        int r = color.getRed() ;
        int g = color.getGreen() ;
        int b = color.getBlue();
        int minValue = Math.min(r, Math.min(g, b));
        int maxValue = Math.max(r, Math.max(g, b));
        //Calculate L:
        double l =  ((minValue + maxValue) / 2 / 255.0);
        if(l < 0.5){
            return true;
        }else{
            return false;
        }
    }

   /**
    * Drops the first character (the #) and parses the rest as hexadecimal; a string that is not
    * hex after that character throws NumberFormatException.
    */
   public static Color toColorFromString(String  colorStr){
        colorStr = colorStr.substring(1);
        return new Color(Integer.parseInt(colorStr,16));
    }
   
   /**
    * Returns black text for light backgrounds and white text for dark ones, using the same 0.5
    * lightness threshold as isDark.
    */
   public static String getFontColor(String colorStr ) {
	   if (!isDark(colorStr)) {
		   return "#000";
	   } else {
		   return "#fff";
	   }
   }
   
   /**
    * Each channel is padded to two uppercase hex digits, e.g. red 10, green 60, blue 255 gives
    * "#0A3CFF".
    */
   private static String toHexFromColor(Color color){
       StringBuilder su = new StringBuilder();
       String r, g, b;
       r = Integer.toHexString(color.getRed());
       g = Integer.toHexString(color.getGreen());
       b = Integer.toHexString(color.getBlue());
       r = r.length() == 1 ? "0" + r : r;
       g = g.length()== 1 ? "0" + g : g;
       b = b.length()== 1 ? "0" + b : b;
       r=r.toUpperCase();
       g=g.toUpperCase();
       b=b.toUpperCase();
       su.append("#");
       su.append(r);
       su.append(g);
       su.append(b);
       return su.toString();
   }
   
   /**
    * Shifts each channel with getSelectRGB using the darkness of the whole colour. For "#1e95c1"
    * (dark), red 30 becomes (10 + 10) * 3 = 60.
    */
   public static String getSelectColor(String colorStr) {
	   Color color = toColorFromString(colorStr);
	   int red=color.getRed();
       int green=color.getGreen();
       int blue=color.getBlue();
       
	   boolean isDark = isDark(colorStr);
	   
	   red = getSelectRGB(red, isDark);
	   green = getSelectRGB(green, isDark);
	   blue = getSelectRGB(blue, isDark);
       color = new Color(red, green, blue);
       return toHexFromColor(color);
   }
   
   /**
    * Keeps the RGB channels and passes the opacity string through unchanged into an rgba() value.
    */
   public static String getOpacityColor(String colorStr,  String opacity) {
	   Color color = toColorFromString(colorStr);
	   int red=color.getRed();
       int green=color.getGreen();
       int blue=color.getBlue();
       return "rgba(" + red +", "+ green + ", " + blue + ", " + opacity +")";
   }
   
   /**
    * Works in thirds of the channel: dark colours move up by 10 and light ones down by 10,
    * flipping direction when the result would leave 0..85. For dark 255, 85 + 10 = 95 exceeds 85,
    * so 75 is used and 225 returned; results always stay within 0..255.
    */
   public static int getSelectRGB(int rgb, boolean isDark) {
	   int web = 0;
	   if (isDark) {
		   web = rgb / 3 + 10;
	   }else {
		   web = rgb / 3 - 10;
	   }
	   if (web < 0) {
		   web = rgb / 3 + 10;
	   }else if (web > 85) {
		   web = rgb / 3 - 10;
	   }
	   return web * 3;
   }
    
    /**
     * Drops every cached file at once; entries are rebuilt lazily by the next includeFile for each
     * path.
     */
    public static void clearCache() {
        cssCacheMap.clear();
    }

    /**
     * Canonical paths resolve ".." segments and links before comparing. The separator is added to
     * the prefix so a sibling folder whose name merely starts with the root name does not match.
     */
    private static boolean isInsideFolder(File file, File folder) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }
}
