/*
 * Creates parameters by id, holds the parameter panel and can be closed.
 */
package quararix.freequery.client.simplereport;

import quararix.param.IParameter;
import quararix.param.IParameterPanel;

public abstract interface IParameterProxy {
    public abstract IParameter createParameter(String id);

    public abstract void close();

    public abstract IParameterPanel getPanel();

    public abstract void setPanel(IParameterPanel panel);
}
