/*
 * A plain holder for a custom member's ids, names and MDX definition, in package-visible fields.
 */
package quararix.olap.meta;

public class CustomMemberInfo
{
  String id;
  String name;
  String alias;
  String cubeId;
  String hierarchyId;
  String parentId;
  String mdxDefine;
}
