package quararix.freequery.util;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.repository.ITable;
import quararix.freequery.repository.ITableLink;

/**
 * 表关联关系集合对象
 * <pre>Example1：对ITableLinks集合对象的基本操作，初始化集合对象</pre>
 * <pre>Java代码
 * 
 * IServerContext context=new ServerContext("http://localhost:9680");
 * context.connect("admin", ""); 
 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
 * 
 * </pre>
 * <pre>Example2：对ITableLinks集合对象的基本操作，添加关联对象条件</pre>
 * <pre>Java代码
 * 
 * IServerContext context=new ServerContext("http://localhost:9680");
 * context.connect("admin", "");
 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
 * //获取当前layout下存在的表
 * List list=tableLinks.getTables();
 * 
 * tableLinks.addLink(((ITable)list.get(0)).getId(),"VAC1",((ITable)list.get(1)).getId(),"VAC2",TableLinkType.JOIN_ALL_SUBSET,"<>");
 * </pre>
 * <pre>Example3：对ITableLinks集合对象的基本操作，更新关联对象条件</pre>
 * <pre>Java代码
 * 
 * IServerContext context=new ServerContext("http://localhost:9680");
 * context.connect("admin", "");
 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
 * //获取当前layout下存在的表
 * List list=tableLinks.getTables();
 * 
 * String id=tableLinks.addLink(((ITable)list.get(0)).getId(),"VAC1",((ITable)list.get(1)).getId(),"VAC2",TableLinkType.JOIN_ALL_SUBSET,"<>");
 * tableLinks.updateLink(id,TableLinkType.JOIN_LEFT,">=");
 * </pre>
 * <pre>Example4：对ITableLinks集合对象的基本操作，删除关联对象条件</pre>
 * <pre>Java代码
 * 
 * IServerContext context=new ServerContext("http://localhost:9680");
 * context.connect("admin", "");
 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
 * //获取当前layout下存在的表
 * List list=tableLinks.getTables();
 * 
 * String id=tableLinks.addLink(((ITable)list.get(0)).getId(),"VAC1",((ITable)list.get(1)).getId(),"VAC2",TableLinkType.JOIN_ALL_SUBSET,"<>");
 * tableLinks.deleteLink(id);
 * </pre>
 * <pre>Example5：对ITableLinks集合对象的基本操作，查看各个表和关联条件</pre>
 * <pre>Java代码
 * 
 * IServerContext context=new ServerContext("http://localhost:9680");
 * context.connect("admin", "");
 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
 * //获取当前layout下存在的表
 * List list=tableLinks.getTables();
 * //关联表关联条件
 * List listLinks=tableLinks.getTableLinks();
 * for(int i=0;i<list.size();i++)
 * {
 * 	System.out.println(((ITable)list.get(i)).getName());
 * }
 * for(int i=0;i<listLinks.size();i++)
 * {
 * 	System.out.println(((ITableLink)listLinks.get(i)).getCondition());
 * }
 * </pre>
 *  
 * <p>
 * 获取的ITableLinks集合对象，默认绑定给当前的layout.
 * <p>
 */
public interface ITableLinks
{

	/**
	 * 取得表关联当前的布局标识
	 * 
	 * <pre>Example：取得表关联当前的布局标识</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * System.out.println("layout="+tableLinks.getLayout());
	 * </pre>
	 * @return 返回布局标识
	 */
	String getLayout();

	/**
	 * 取得表关联当前的所有的表集合，
	 * 
	 * <pre>Example：取得表关联关系集合对象中当前所有的表</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * //获取当前layout下存在的表
	 * List list=tableLinks.getTables();
	 * 
	 * for(int i=0;i<list.size();i++)
	 * {
	 * 	System.out.println("table name="+((ITable)list.get(i)).getName());
	 * }
	 * </pre>
	 * 
	 * @return 返回表对象集合 
	 */
	List<ITable> getTables();

	/**
	 * 取得表关联集合关系当前所有的关联条件，
	 * 
	 * <pre>Example：取得表关联集合关系当前的所有的关联条件</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * //获取当前layout下所有的关联条件
	 * List list=tableLinks.getTableLinks();
	 * 
	 * for(int i=0;i<list.size();i++)
	 * {
	 * 	System.out.println("Table link condition="+((ITableLink)list.get(i)).getCondition());
	 * }
	 * </pre>
	 * @return 返回关联对象关联条件集合 
	 */
	List<ITableLink> getTableLinks();

	/**
	 * 根据关联条件标识，取得相应的ITableLink对象，
	 * 
	 * <pre>Example：取得关联条件对象</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * ITableLink tableLink=tableLinks.getTableLinkById("id");
	 * </pre>
	 * @param id 表关联条件标识，可以通过table link对象的getId()方法获得
	 * @return 返回具体的表关联关系对象 
	 */
	ITableLink getTableLinkById(String id);

	/**
	 * 向集合中添加一个新的表，若添加的表和其它表分别有关联，则同时添加关联
	 * 
	 * <pre>Example：向表关联对象集合中添加一个新的表</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * List<ITableLink> list=tableLinks.addTable("custId",TableType.MV);
	 * </pre>
	 * @param tableId 表标识
	 * @param type 表类型
	 * @return 关联条件对象集合
	 */
	List<ITableLink> addTable(String tableId,TableType type);

	/**
	 * 删除集合中希望删除的表
	 * 
	 * <pre>Example：删除表关联对象集合中的一个表</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * tableLinks.deleteTable("id");
	 * </pre>
	 * @param tableId 表标识，可以通过ITable表对象的getId()方法获得
	 * @return 关联条件对象集合
	 */
	List<ITableLink> deleteTable(String tableId);

	/**
	 * 删除集合中希望删除的表，同时也清除了与之相关的关联。
	 * 
	 * <pre>Example：删除表关联对象集合中的一个表</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * tableLinks.deleteTableWithLinks("id");
	 * </pre>
	 * @param tableId 表标识，可以通过ITable表对象的getId()方法获得
	 * @return 关联条件对象集合
	 */
	List<ITableLink> deleteTableWithLinks(String tableId);

	/**
	 * 向集合中添加一条两个表之间的关联
	 * 
	 * <pre>Example：向关联条件集合中添加一条两个表之间的关联</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * tableLinks.addLink("leftTableId","VAC1","rightTableId","VAC2",TableLinkType.JOIN_ALL_SUBSET,">=");
	 * </pre>
	 * @param leftTableId 类型：string，左面某个表的标识，可以通过ITable表对象的getId()方法获得
	 * @param leftColumn 类型：string，左面某个表的某个字段，必须是左面表存在的字段
	 * @param rightTableId 类型：string，右面某个表的标识，可以通过ITable表对象的getId()方法获得
	 * @param rightColumn 类型：string，右面某个表的某个字段，必须是右面表存在的字段
	 * @param linkType 类型：TableLinkType类型 JOIN_LEFT,JOIN_RIGHT,JOIN_ALL,JOIN_ALL_SUBSET
	 * @param condition 类型：string，左右两个字段之间的连接逻辑关系
	 * @return 关联条件标识
	 */
	String addLink(String leftTableId, String leftColumn, String rightTableId, String rightColumn,
			TableLinkType linkType, String condition);

	/**
	 * 更新表关联集合中的表关联关系
	 * 
	 * <pre>Example：更新表关联集合中的表关联关系</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * tableLinks.updateLink("id",TableLinkType.JOIN_RIGHT_SUBSET,"<>");
	 * </pre>
	 * @param id 类型：string，取得的表关联条件对象的id
	 * @param linkType 类型：JOIN_LEFT,JOIN_RIGHT,JOIN_ALL,JOIN_ALL_SUBSET枚举型
	 * @param condition 类型：string，左右两个字段之间的连接逻辑关系
	 * @return 关联条件标识
	 */
	String updateLink(String id, TableLinkType linkType, String condition);

	/**
	 * 删除集合中已经存在的表关联
	 * 
	 * <pre>Example：删除集合中已经存在的表关联</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * tableLinks.deleteLink("id");
	 * </pre>
	 * @param id 取得的表关联条件对象的id
	 */
	void deleteLink(String id);

	/**
	 * 保存当前表关联集合
	 * 
	 * <pre>Example：保存当前表关联集合</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * //获取当前layout下存在的表
	 * List list=tableLinks.getTables();
	 * 
	 * String id=tableLinks.addLink(((ITable)list.get(0)).getId(),"id1",((ITable)list.get(1)).getId(),"id2",TableLinkType.JOIN_ALL,"<>");
	 * 
	 * tableLinks.save("tableLink","表关联关系","testTableLink","001effe8-d098-1000-800b-ff52ac1a983f",false);
	 * </pre>
	 * @param name 类型：string，表关联关系名称
	 * @param alias 类型：string，别名信息
	 * @param desc 类型：string，描述信息
	 * @param layout 类型：string，布局标识
	 * @param overwrite 类型：boolean 
	 * @return 返回布局标识
	 */
	String save(String name, String alias, String desc, String layout, boolean overwrite);

	/**
	 * 更新一个已经存在的表关联关系
	 * 
	 * <pre>Example：更新表关联集合中的表关联关系</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * 
	 * tableLinks.update("001effe8-d098-1000-800b-ff52ac1a983f");
	 * </pre>
	 * @param layout 类型：string，布局信息id
	 */
	void update(String layout);

	/**
	 * 根据主外键关联，自动向集合中添加表关联
	 * 
	 * <pre>Example：根据主外键关联，自动向集合中添加表关联</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * //利用主外键关联方式添加表关联
	 * List<ITableLink>tableLinkList=tableLinks.autoAddLinksByForeignKey();
	 * //判断集合是否为空
	 * if(tableLinkList!=null&& tableLinkList.size()!=0)
	 * {
	 * 	Iterator iterator=tableLinkList.iterator();
	 * 	while(iterator.hasNext())
	 * 	{
	 * 		ITableLink tableLink=(ITableLink)iterator.next();
	 * 		System.out.println(tableLink.getCondition());
	 * 	}
	 * }
	 * </pre>
	 * @return 返回新增后的表关联对象集合
	 */
	List<ITableLink> autoAddLinksByForeignKey();

	/**
	 * 根据字段命名关联，自动向集合中添加表关联
	 * 
	 * <pre>Example：根据字段命名关联，自动向集合中添加表关联</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * //利用字段命名关联方式添加表关联
	 * List<ITableLink>tableLinkList=tableLinks.autoAddLinksByColumnsName();
	 * //判断集合是否为空
	 * if(tableLinkList!=null&& tableLinkList.size()!=0)
	 * {
	 * 	Iterator iterator=tableLinkList.iterator();
	 * 	while(iterator.hasNext())
	 * 	{
	 * 		ITableLink tableLink=(ITableLink)iterator.next();
	 * 		System.out.println(tableLink.getCondition());
	 * 	}
	 * }
	 * </pre>
	 * @return 返回新增后的表关联对象集合
	 */
	List<ITableLink> autoAddLinksByColumnsName();

	/**
	 * 根据字段别名关联，自动向集合中添加表关联
	 * 
	 * <pre>Example：根据字段别名关联，自动向集合中添加表关联</pre>
	 * <pre>Java代码
	 * 
	 * IServerContext context=new ServerContext("http://localhost:9680");
	 * context.connect("admin", "");
	 * ITableLinks tableLinks=context.getTableLinks("001effe8-d098-1000-800b-ff52ac1a983f","http://localhost:9680/quararix/vision/temp/query10.sdo");
	 * //通过字段别名关联进行添加表关联
	 * List<ITableLink>tableLinkList=tableLinks.autoAddLinksByColumnsAlias();
	 * //判断集合是否为空
	 * if(tableLinkList!=null&& tableLinkList.size()!=0)
	 * {
	 * 	Iterator iterator=tableLinkList.iterator();
	 * 	while(iterator.hasNext())
	 * 	{
	 * 		ITableLink tableLink=(ITableLink)iterator.next();
	 * 		System.out.println(tableLink.getCondition());
	 * 	}
	 * }
	 * </pre>
	 * @return 返回新增后的表关联对象集合
	 */
	List<ITableLink> autoAddLinksByColumnsAlias();

	/**
	 * 获取表关联关系xml的节点形式
	 * <p>
	 * <pre>
	 * &lttableLinks&gt
	 *   &lttables&gt……&lt/tables&gt
	 *   &ltlayout&gt……&lt/layout&gt
	 *   &ltalias&gt……&lt/alias&gt
	 *   &ltdesc&gt……&lt/desc&gt
	 *   &lttableLink&gt……&lt/tableLink&gt
	 * &lt/tableLinks&gt
	 * </pre>
	 * @param root 用于创建节点的Document对象
	 * @return 返回表关联Xml节点
	 */
	Element getXmlNode(Document root);

	/**
	 * 从节点解析表关联(包括表，两个表之间的关联关系)
	 * <p>
	 * <pre>
	 * &lttableLinks&gt
	 *   &lttables&gt……&lt/tables&gt
	 *   &ltlayout&gt……&lt/layout&gt
	 *   &ltalias&gt……&lt/alias&gt
	 *   &ltdesc&gt……&lt/desc&gt
	 *   &lttableLink&gt……&lt/tableLink&gt
	 * &lt/tableLinks&gt
	 * </pre>
	 * @param xml 表关联xml节点
	 */
	void loadXmlNode(Element xml);

	/**
	 * @return 表关联的名字
	 */
	String getName();

	/**
	 * @return 表关联的别名
	 */
	String getAlias();

	/**
	 * @return 返回表关联的描述
	 */
	String getDesc();

	/**
	 * 设置是否根据表主键、表名、字段名进行自动关联
	 * @param isDetect 是否自动关联，检测表主键、表名和字段
	 */
	void setDetectLocalTableLink(boolean isDetect);

	/**
	 * 取得自由查询的唯一标识
	 * @return 返回自由查询的标识
	 */
	String getViewId();
}
