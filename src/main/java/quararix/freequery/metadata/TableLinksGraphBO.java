/*
 * Finds which tables and links are needed to join the tables behind a set of fields.
 * setRelatedField collects the fields' table IDs as direct tables, and execute builds an
 * undirected graph from all relations, storing each relation as two opposite Links. For every pair
 * of direct tables it keeps the links on the route between them, then optimizeGraph drops
 * non-direct tables whose removal leaves the kept graph connected. getMiniSpanTrees splits the
 * kept links into spanning trees, and validateUnconnectedGraphNode checks relations against a
 * table list without using this state. setRelatedField must be called before execute or
 * getMiniSpanTrees, because directRelatedTableIDs is null until then.
 */
package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.graph.Graph;
import quararix.freequery.graph.GraphNode;
import quararix.freequery.graph.GraphNodeComparator;
import quararix.freequery.graph.Link;
import quararix.freequery.graph.MiniSpanTree;

public class TableLinksGraphBO {
    /**
     * The setter stores the caller's list itself, so later changes to that list affect the next
     * execute.
     */
    List<AbstractLinkBO> allRelations = new ArrayList<AbstractLinkBO>();

    public void setAllRelations(List<AbstractLinkBO> relations) {
        this.allRelations = relations;
    }

    public List<AbstractLinkBO> getAllRelations() {
        return allRelations;
    }

    LinkedHashSet<AbstractFieldBO> fields = new LinkedHashSet<AbstractFieldBO>();

    LinkedHashSet<String> directRelatedTableIDs;
    /**
     * After execute this holds every table on a kept route, including the direct ones, plus any
     * direct table that had no node in the graph.
     */
    LinkedHashSet<String> indirectRelatedTableIDs = new LinkedHashSet<String>();

    LinkedHashSet<AbstractLinkBO> relatedRelations = new LinkedHashSet<AbstractLinkBO>();
    List<Link> relatedLinks = new ArrayList<Link>();

    /**
     * Lazily built from directRelatedTableIDs; setRelatedField resets it to null so it is rebuilt
     * from the new IDs.
     */
    Set<GraphNode> directedNodes;

    public void setRelatedField(LinkedHashSet<AbstractFieldBO> fields) {
        this.fields = fields;
        directRelatedTableIDs = new LinkedHashSet<String>();
        for (AbstractFieldBO tmpField : fields) {
            // A StackOverflowError while collecting a field's table IDs is reported as
            // BUSINESSVIEW_REFERENCE_RECURSIVELY, carrying the ID of the field being read.
            try{
            directRelatedTableIDs.addAll(tmpField.getTableIDs());
            }
            catch(StackOverflowError e)
            {
                throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_REFERENCE_RECURSIVELY).setDetail(tmpField.getId());
            }
        }
        directedNodes = null;
    }

    private Set<GraphNode> getDirectedNodes() {
        if (directedNodes == null) {
            directedNodes = new LinkedHashSet<GraphNode>();
            for (String tmpTableId : directRelatedTableIDs) {
                // Each direct table gets a node, so tables with no relation still take part in the
                // graph through addAdditionalNode.
                GraphNode graphNode = new GraphNode(tmpTableId, null);
                directedNodes.add(graphNode);
            }
        }

        return directedNodes;
    }

    public void execute() {
        ArrayList<Link> links = new ArrayList<Link>();
        relatedLinks.clear();
        indirectRelatedTableIDs.clear();
        // Nodes are keyed by table ID, so every relation touching the same table shares one node.
        HashMap<String, GraphNode> createdNodes = new HashMap<String, GraphNode>();
        for (AbstractLinkBO tmpRelation : allRelations) {
            Link link = new Link();
            GraphNode srcNode;
            if (createdNodes.containsKey(tmpRelation.getSrcTableId())) {
                srcNode = createdNodes.get(tmpRelation.getSrcTableId());
            } else {
                srcNode = new GraphNode(tmpRelation.getSrcTableId(), null);
                createdNodes.put(srcNode.getKey(), srcNode);
            }

            GraphNode destNode;
            if (createdNodes.containsKey(tmpRelation.getDestTableId())) {
                destNode = createdNodes.get(tmpRelation.getDestTableId());
            } else {
                destNode = new GraphNode(tmpRelation.getDestTableId(), null);
                createdNodes.put(destNode.getKey(), destNode);
            }

            link.setSrcNode(srcNode);
            link.setDestNode(destNode);
            link.setLinkInfo(tmpRelation);
            links.add(link);

            // 因为连接是双向的，所以两个Node要再反向连接一下
            link = new Link();
            link.setSrcNode(destNode);
            link.setDestNode(srcNode);
            link.setLinkInfo(tmpRelation);
            links.add(link);
        }

        Graph graph = new Graph(links);
        graph.addAdditionalNode(getDirectedNodes());

        for (String startID : directRelatedTableIDs) {
            GraphNode start = graph.getNodes().get(startID);
            // If the graph has no node for this direct table, the ID is still recorded as related
            // but no routes are taken from it.
            if (start == null) {
                indirectRelatedTableIDs.add(startID);
                continue;
            }
            // The getRoute calls below follow this execute, so each route is taken from the
            // current start node.
            graph.execute(start);

            for (String endID : directRelatedTableIDs) {
                if (startID.equals(endID)) {
                    continue;
                }
                GraphNode end = graph.getNodes().get(endID);
                List<GraphNode> tmpRoute = graph.getRoute(end);
                GraphNode tmpNode = start;
                // The walk starts at the start node and skips route index 0; for a route [A, B, C]
                // it adds the links A to B and B to C, and the tables of both links. The same link
                // can be added more than once, because every ordered pair of direct tables is
                // walked.
                for (int i = 1; i < tmpRoute.size(); i++) {
                    Link tmpLink = tmpNode.findLinkByDestination(tmpRoute.get(i));
                    relatedLinks.add(tmpLink);
                    indirectRelatedTableIDs.add(((AbstractLinkBO) tmpLink.getLinkInfo()).getSrcTableId());
                    indirectRelatedTableIDs.add(((AbstractLinkBO) tmpLink.getLinkInfo()).getDestTableId());

                    tmpNode = tmpRoute.get(i);
                }
            }
        }

        relatedLinks = optimizeGraph(relatedLinks);
        relatedRelations.clear();
        // Both directions of a relation carry the same AbstractLinkBO, and the set keeps each
        // relation only once, in first-seen order.
        for (int i = 0; i < relatedLinks.size(); i++) {
            Link tmpLink = relatedLinks.get(i);
            relatedRelations.add((AbstractLinkBO) tmpLink.getLinkInfo());
        }
    }

    /**
     * 对表连接的连接图进行验证
     *
     * @param tables
     *            表
     * @return 如果存在错误，则生成提示信息
     */
    public String validateUnconnectedGraphNode(List<AbstractTable> tables) {
        ArrayList<Link> links = new ArrayList<Link>();

        HashMap<String, GraphNode> createdNodes = new HashMap<String, GraphNode>();
        for (AbstractLinkBO tmpRelation : allRelations) {
            // A relation is used only when its source or destination table ID equals the ID of at
            // least one given table; otherwise the flag stays true and it is skipped.
            boolean filterFlag = true;

            for (int i = 0; i < tables.size(); i++) {
                AbstractTable tempTable = tables.get(i);
                String tempTableid = tempTable.getId();
                if (tmpRelation.getSrcTableId().equals(tempTableid) || tmpRelation.getDestTableId().equals(tempTableid)) {
                    filterFlag = false;
                }
            }

            if (filterFlag == true) {
                continue;
            }

            Link link = new Link();
            GraphNode srcNode;
            if (createdNodes.containsKey(tmpRelation.getSrcTableId())) {
                srcNode = createdNodes.get(tmpRelation.getSrcTableId());
            } else {
                srcNode = new GraphNode(tmpRelation.getSrcTableId(), null);
                createdNodes.put(srcNode.getKey(), srcNode);
            }

            GraphNode destNode;
            if (createdNodes.containsKey(tmpRelation.getDestTableId())) {
                destNode = createdNodes.get(tmpRelation.getDestTableId());
            } else {
                destNode = new GraphNode(tmpRelation.getDestTableId(), null);
                createdNodes.put(destNode.getKey(), destNode);
            }

            link.setSrcNode(srcNode);
            link.setDestNode(destNode);
            link.setLinkInfo(tmpRelation);
            links.add(link);

            // 因为连接是双向的，所以两个Node要再反向连接一下
            link = new Link();
            link.setSrcNode(destNode);
            link.setDestNode(srcNode);
            link.setLinkInfo(tmpRelation);
            links.add(link);
        }

        Graph graph = new Graph(links);
        // The graph holds only the filtered relations, and the result comes from
        // graph.getUnConnected(null).
        return graph.getUnConnected(null);
    }

    /**
     * Works on the instance's indirect and direct table sets, not only on the argument, and
     * changes the given list in place before returning it. Example: direct tables A and C with
     * links A-B, B-C, A-D and D-C; if removing B leaves the graph connected, B and all its links
     * go. D is then kept if removing it would disconnect A from C.
     */
    public List<Link> optimizeGraph(List<Link> relatedLinks) {
        Graph tmpGraph = new Graph(relatedLinks);
        do {
            boolean isChanged = false;
            // Tables that are also direct are never removed.
            for (String tmpTableID : indirectRelatedTableIDs) {
                if (directRelatedTableIDs.contains(tmpTableID)) {
                    continue;
                }
                GraphNode tmpNode = tmpGraph.getNodes().get(tmpTableID);
                tmpGraph.removeNode(tmpTableID);
                if (tmpGraph.isConnected()) {
                    indirectRelatedTableIDs.remove(tmpTableID);
                    for (int i = relatedLinks.size() - 1; i >= 0; i--) {
                        if (relatedLinks.get(i).getSrcNode().getKey().equals(tmpTableID)
                                || relatedLinks.get(i).getDestNode().getKey().equals(tmpTableID)) {
                            relatedLinks.remove(i);
                        }
                    }

                    isChanged = true;
                    // The scan restarts after each removal, because the set being iterated was
                    // just changed and continuing the loop would throw
                    // ConcurrentModificationException.
                    break;
                } else {
                    // The removed node is put back under its key when removing it disconnects the
                    // graph.
                    tmpGraph.getNodes().put(tmpNode.getKey(), tmpNode);
                }
            }

            // The loop ends after a full pass that removes no table.
            if (!isChanged) {
                break;
            }
        } while (true);

        return relatedLinks;
    }

    /**
     * Uses the links kept by the last execute plus the direct tables, so it must follow execute.
     * The clone tracks which nodes are not yet covered. Each round sorts them with
     * GraphNodeComparator, builds the tree from the first one, and removes that tree's nodes from
     * the clone, giving one tree per covered group.
     */
    public List<MiniSpanTree> getMiniSpanTrees() {
        List<MiniSpanTree> ret = new ArrayList<MiniSpanTree>();
        Graph graph = new Graph(relatedLinks);
        graph.addAdditionalNode(getDirectedNodes());

        Graph cloneGraph = (Graph) graph.clone();
        Comparator<GraphNode> comparator = new GraphNodeComparator();
        while (cloneGraph.getNodes().size() > 0) {
            List<GraphNode> nodes = new ArrayList<GraphNode>(cloneGraph.getNodes().values());
            Collections.sort(nodes, comparator);
            GraphNode randomNode = nodes.get(0);
            graph.execute(randomNode);
            MiniSpanTree tree = graph.getMiniSpanTree(randomNode);
            ret.add(tree);

            for (GraphNode removingNode : tree.getAllNodes()) {
                cloneGraph.removeNode(removingNode.getKey());
            }
        }

        return ret;
    }

    public LinkedHashSet<String> getAllRelatedTableID() {
        LinkedHashSet<String> rtn = new LinkedHashSet<String>();
        // Indirect IDs come first, then any direct ID not already present.
        rtn.addAll(indirectRelatedTableIDs);
        rtn.addAll(directRelatedTableIDs);
        return rtn;
    }

    public LinkedHashSet<String> getIndirectRelatedTableIDs() {
        // A copy is returned, so callers cannot change the internal set; the same holds for the
        // two getters below.
        LinkedHashSet<String> rtn = new LinkedHashSet<String>();
        rtn.addAll(indirectRelatedTableIDs);
        return rtn;
    }

    public LinkedHashSet<String> getDirectRelatedTableIDs() {
        LinkedHashSet<String> rtn = new LinkedHashSet<String>();
        rtn.addAll(directRelatedTableIDs);
        return rtn;
    }

    public List<AbstractLinkBO> getRelatedRelations() {
        ArrayList<AbstractLinkBO> rtn = new ArrayList<AbstractLinkBO>();
        rtn.addAll(relatedRelations);
        return rtn;
    }
}
