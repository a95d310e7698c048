/*
 * Keeps a BlockingQueue per string id for later retrieval.
 */
package quararix.freequery.client.simplereport;

import java.util.concurrent.BlockingQueue;

public interface IFutureHolder {
    BlockingQueue takeResult(String id);

    void putResult(String id, BlockingQueue queue);
}
