package quararix.index;

import java.util.List;

/**
 * A command for the index service's executor: its type and the value that type reads (the count of a
 * rebuild, the id to delete, the documents to add).
 */
public class IndexCommand implements IIndexCommand {
	/**
	 * Keep this value fixed so that earlier serialized commands still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final IndexCommandType type;
	private final int intValue;
	private final String stringValue;
	/**
	 * The reference is final, but the list is the caller's own, so changes to it after
	 * construction show through.
	 */
	private final List<IDocument> documents;

	/**
	 * Each type reads only its own value. Pass placeholders for the others, for example 0, null
	 * and null for a delete by id.
	 */
	public IndexCommand(IndexCommandType type, int intValue, String stringValue, List<IDocument> documents) {
		this.type = type;
		this.intValue = intValue;
		this.stringValue = stringValue;
		this.documents = documents;
	}

	public IndexCommandType getIndexCommandType() {
		return type;
	}

	public int getIntValue() {
		return intValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	/**
	 * Returns the caller's list itself, not a copy.
	 */
	public List<IDocument> getDocumnetList() {
		return documents;
	}
}
