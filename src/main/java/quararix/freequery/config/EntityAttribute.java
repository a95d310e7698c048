package quararix.freequery.config;

/**
 * 用户界面配置的一项（freequery 配置的 UIConfig 列表中的元素）。
 */
public class EntityAttribute {
}
