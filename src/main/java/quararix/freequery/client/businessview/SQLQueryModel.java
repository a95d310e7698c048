/*
 * Groups the select, where and having parts of a query, each a list of expression nodes. All three
 * are passed in together through the constructor and can later be replaced one at a time through
 * the setters.
 */
package quararix.freequery.client.businessview;

import java.util.List;

import quararix.freequery.client.expression.NodeData;

public class SQLQueryModel {

    private List<NodeData> selectExpression;

    private List<NodeData> whereExpression;

    private List<NodeData> havingExpression;

    /**
     * The lists are stored as given, not copied, so later changes to a caller's list show through
     * the getters. Null is accepted for any part.
     */
    public SQLQueryModel(List<NodeData> selectExpression, List<NodeData> whereExpression, List<NodeData> havingExpression) {
        this.selectExpression = selectExpression;
        this.whereExpression = whereExpression;
        this.havingExpression = havingExpression;
    }

    public List<NodeData> getHavingExpression() {
        return havingExpression;
    }

    public void setHavingExpression(List<NodeData> havingExpression) {
        this.havingExpression = havingExpression;
    }

    public List<NodeData> getSelectExpression() {
        return selectExpression;
    }

    public void setSelectExpression(List<NodeData> selectExpression) {
        this.selectExpression = selectExpression;
    }

    public List<NodeData> getWhereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(List<NodeData> whereExpression) {
        this.whereExpression = whereExpression;
    }
}
