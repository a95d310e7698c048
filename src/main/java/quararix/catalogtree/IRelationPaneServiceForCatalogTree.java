package quararix.catalogtree;

/**
 * The relation pane service as the catalog tree knows it (the service that edits the table links of a
 * link view node). No member of it is called through this type.
 */
public interface IRelationPaneServiceForCatalogTree {
}
