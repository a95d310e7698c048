package quararix.index;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;

import quararix.QuararixException;
import quararix.metadata.document.CatalogDocument;
import quararix.util.StringUtil;

/**
 * The local index service: a Lucene index in a folder of the server. Each document is indexed with
 * its id, type, flag, path and the ids it refers to (refid) and that depend on it (affid) as exact
 * terms, and its names, description, path and content as text for the keyword search. Changes are
 * seen by the searches at once and kept by commit. Commands (a rebuild, adds and deletes) run in turn
 * on the service's own executor thread.
 */
public class IndexService implements IIndexService {
	private static final Logger log = Logger.getLogger(IndexService.class);

	private static final IndexService instance = new IndexService();

	private static final String[] TEXT_FIELDS = { "name", "alias", "desc", "content", "path" };

	private final Analyzer analyzer = new StandardAnalyzer();

	private String indexDirectory;
	private FSDirectory directory;
	private IndexWriter writer;

	private volatile boolean reindexing;
	private volatile int rebuildCount;
	private volatile int rebuildDone;

	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "IndexServiceExecutor");
			thread.setDaemon(true);
			return thread;
		}
	});

	protected IndexService() {
	}

	public static IndexService getInstance() {
		return instance;
	}

	public void activate() {
	}

	/**
	 * Opens the index in the folder (created when missing), closing the one open before.
	 */
	public synchronized void setIndexDirectory(String path) throws IOException {
		if (StringUtil.isNullOrEmpty(path))
			throw new QuararixException(IndexServerErrorCode.INDEX_DIRECTORY_INVALID).setDetail(path);
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new QuararixException(IndexServerErrorCode.INDEX_DIRECTORY_INVALID).setDetail(path);
		close();
		directory = FSDirectory.open(dir.toPath());
		writer = new IndexWriter(directory, new IndexWriterConfig(analyzer).setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND));
		writer.commit();
		indexDirectory = dir.getCanonicalPath();
	}

	public synchronized String getIndexDirectory() throws IOException {
		return indexDirectory;
	}

	/**
	 * Closes the index; the service has none until a directory is set again.
	 */
	public synchronized void close() throws IOException {
		if (writer != null)
			writer.close();
		if (directory != null)
			directory.close();
		writer = null;
		directory = null;
		indexDirectory = null;
	}

	public IndexStatus getIndexStatus() {
		IndexWriter w = writer;
		if (w == null)
			return IndexStatus.INVALID;
		if (reindexing)
			return IndexStatus.REINDEXING;
		return w.getDocStats().numDocs == 0 ? IndexStatus.EMPTY : IndexStatus.AVAILABLE;
	}

	public void setReindexing(boolean reindexing) {
		this.reindexing = reindexing;
	}

	private IndexWriter writer() {
		IndexWriter w = writer;
		if (w == null)
			throw new QuararixException(IndexServerErrorCode.INDEX_WRITER_IS_NULL);
		return w;
	}

	public void cleanIndex() throws IOException {
		writer().deleteAll();
		commit();
	}

	public boolean cleanManualIndex() throws IOException {
		writer().deleteDocuments(new Term("flag", "1"));
		commit();
		return true;
	}

	public void addDocument(IDocument doc) throws IOException {
		writer().updateDocument(new Term("id", doc.getId()), toLucene(doc));
	}

	public void addDocuments(List<IDocument> docs) throws IOException {
		for (IDocument doc : docs)
			addDocument(doc);
	}

	public void deleteDocument(String id) throws IOException {
		writer().deleteDocuments(new Term("id", id));
	}

	/**
	 * Deletes the documents of the ids, each only when it has the document's type (when that is
	 * given).
	 */
	public void deleteDocuments(List<IDocument> documents) throws IOException {
		for (IDocument doc : documents) {
			if (StringUtil.isNullOrEmpty(doc.getType())) {
				deleteDocument(doc.getId());
			} else {
				BooleanQuery.Builder query = new BooleanQuery.Builder();
				query.add(new TermQuery(new Term("id", doc.getId())), Occur.FILTER);
				query.add(new TermQuery(new Term("type", doc.getType())), Occur.FILTER);
				writer().deleteDocuments(query.build());
			}
		}
	}

	public void commit() throws IOException {
		writer().commit();
	}

	public IDocument searchDocumentById(String id) throws IOException {
		List<IDocument> docs = search(new TermQuery(new Term("id", id)), 0);
		return docs.isEmpty() ? null : docs.get(0);
	}

	/**
	 * The documents of which the field holds the value as a whole (id, type, flag, refid, affid), or
	 * holds its words (the text fields).
	 */
	public List<IDocument> searchByFieldValue(String field, String value) throws IOException {
		if (isTextField(field))
			return search(keywordQuery(value, new String[] { field }, false), 0);
		return search(new TermQuery(new Term(field, value)), 0);
	}

	/**
	 * The ids of the documents whose words begin with those of the keyword (the last one as a
	 * prefix), of the types (all when none given) and under the path (when given).
	 */
	public List<String> presearch(String keyword, List<String> elementTypes, String path) throws IOException {
		List<String> ids = new ArrayList<String>();
		Query words = keywordQuery(keyword, TEXT_FIELDS, true);
		if (words == null)
			return ids;
		for (IDocument doc : search(filter(words, elementTypes, path), 0))
			ids.add(doc.getId());
		return ids;
	}

	/**
	 * The documents that hold every word of the keyword in a name, the description, the path or the
	 * content, of the types (all when none given) and under the path (when given), best first; at
	 * most maxResultCount of them (all when 0), none that scores under minScore.
	 */
	public List<IDocument> searchByKeywords(String keyword, List<String> elementTypes, String path, int maxResultCount, int minScore)
			throws IOException {
		Query words = keywordQuery(keyword, TEXT_FIELDS, false);
		if (words == null)
			return new ArrayList<IDocument>();
		IndexSearcher searcher = searcher();
		try {
			Query query = filter(words, elementTypes, path);
			int max = maxResultCount > 0 ? maxResultCount : Math.max(1, searcher.count(query));
			List<IDocument> result = new ArrayList<IDocument>();
			for (ScoreDoc hit : searcher.search(query, max).scoreDocs)
				if (hit.score >= minScore)
					result.add(toDocument(searcher.storedFields().document(hit.doc)));
			return result;
		} finally {
			searcher.getIndexReader().close();
		}
	}

	/**
	 * The documents that refer to the document (its id in their refid, or their id in its affid),
	 * ordered by the types given; with excludeNotMatchedRef, only those of the types.
	 */
	public List<IDocument> searchByReferenced(IDocument ref, List<String> otherRefTypes, boolean excludeNotMatchedRef) throws IOException {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		query.add(new TermQuery(new Term("refid", ref.getId())), Occur.SHOULD);
		if (ref.getAffid() != null)
			for (String id : ref.getAffid())
				query.add(new TermQuery(new Term("id", id)), Occur.SHOULD);
		return classify(search(query.build(), 0), otherRefTypes, excludeNotMatchedRef);
	}

	/**
	 * The documents the document refers to (their id in its refid, or its id in their affid),
	 * ordered by the types given; with excludeNotMatchedAffedRef, only those of the types.
	 */
	public List<IDocument> searchReferringTo(IDocument affedRef, List<String> otherAffedRefTypes, boolean excludeNotMatchedAffedRef)
			throws IOException {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		query.add(new TermQuery(new Term("affid", affedRef.getId())), Occur.SHOULD);
		if (affedRef.getRefid() != null)
			for (String id : affedRef.getRefid())
				query.add(new TermQuery(new Term("id", id)), Occur.SHOULD);
		return classify(search(query.build(), 0), otherAffedRefTypes, excludeNotMatchedAffedRef);
	}

	/**
	 * Runs the command on the executor after those added before it.
	 */
	public void addCommand(final IIndexCommand command) throws InterruptedException {
		executor.submit(new Runnable() {
			public void run() {
				try {
					execute(command);
				} catch (Exception e) {
					log.error(IndexServerErrorCode.CMD_EXECUTE_FAILED.name() + ": " + command.getIndexCommandType(), e);
				}
			}
		});
	}

	private void execute(IIndexCommand command) throws IOException {
		switch (command.getIndexCommandType()) {
		case REBUILD_INDEX_BEGIN:
			rebuildCount = 0;
			rebuildDone = 0;
			setReindexing(true);
			break;
		case REBUILD_INDEX_COUNT:
			rebuildCount = command.getIntValue();
			break;
		case REBUILD_INDEX:
			addDocuments(command.getDocumnetList());
			rebuildDone += command.getDocumnetList().size();
			break;
		case REBUILD_INDEX_END:
			commit();
			setReindexing(false);
			break;
		case CLEAN_INDEX:
			cleanIndex();
			break;
		case CLEAN_MANUAL_INDEX:
			cleanManualIndex();
			break;
		case DELETE_DOCUMENT:
			deleteDocument(command.getStringValue());
			commit();
			break;
		case ADD_DOCUMENT:
			addDocuments(command.getDocumnetList());
			commit();
			break;
		default:
			throw new QuararixException(IndexServerErrorCode.PARAMETER_VALUE_INVALID).setDetail(String.valueOf(command.getIndexCommandType()));
		}
	}

	/**
	 * The share of the documents of the running rebuild added so far; 1 when none runs.
	 */
	public double getRebuildIndexProgress() {
		if (!reindexing)
			return 1;
		return rebuildCount <= 0 ? 0 : Math.min(1, (double) rebuildDone / rebuildCount);
	}

	// ---- documents

	private static boolean isTextField(String field) {
		for (String f : TEXT_FIELDS)
			if (f.equals(field))
				return true;
		return false;
	}

	private static Document toLucene(IDocument doc) {
		Document d = new Document();
		d.add(new StringField("id", doc.getId(), Store.YES));
		addString(d, "type", doc.getType());
		addString(d, "flag", doc.getFlag());
		addString(d, "pathkey", doc.getPath());
		addString(d, "lastModified", doc.getLastModified());
		d.add(new StoredField("docOrder", doc.getDocOrder()));
		if (doc.getExtended() != null)
			d.add(new StoredField("extended", doc.getExtended()));
		addText(d, "name", doc.getName());
		addText(d, "alias", doc.getAlias());
		addText(d, "desc", doc.getDesc());
		addText(d, "content", doc.getContent());
		addText(d, "path", doc.getPath());
		if (doc.getRefid() != null)
			for (String id : doc.getRefid())
				addString(d, "refid", id);
		if (doc.getAffid() != null)
			for (String id : doc.getAffid())
				addString(d, "affid", id);
		return d;
	}

	private static void addString(Document d, String field, String value) {
		if (value != null)
			d.add(new StringField(field, value, Store.YES));
	}

	private static void addText(Document d, String field, String value) {
		if (value != null)
			d.add(new TextField(field, value, Store.YES));
	}

	private static CatalogDocument toDocument(Document d) {
		CatalogDocument doc = new CatalogDocument();
		doc.setId(d.get("id"));
		doc.setType(d.get("type"));
		doc.setFlag(d.get("flag"));
		doc.setLastModified(d.get("lastModified"));
		doc.setExtended(d.get("extended"));
		if (d.getField("docOrder") != null)
			doc.setDocOrder(d.getField("docOrder").numericValue().intValue());
		doc.setName(d.get("name"));
		doc.setAlias(d.get("alias"));
		doc.setDesc(d.get("desc"));
		doc.setContent(d.get("content"));
		doc.setPath(d.get("path"));
		List<String> refid = new ArrayList<String>();
		for (String id : d.getValues("refid"))
			refid.add(id);
		doc.setRefid(refid);
		List<String> affid = new ArrayList<String>();
		for (String id : d.getValues("affid"))
			affid.add(id);
		doc.setAffid(affid);
		return doc;
	}

	// ---- queries

	private IndexSearcher searcher() throws IOException {
		return new IndexSearcher(DirectoryReader.open(writer()));
	}

	/**
	 * The documents of the query, best first; at most max of them (all when 0).
	 */
	private List<IDocument> search(Query query, int max) throws IOException {
		IndexSearcher searcher = searcher();
		try {
			int n = max > 0 ? max : Math.max(1, searcher.count(query));
			List<IDocument> result = new ArrayList<IDocument>();
			for (ScoreDoc hit : searcher.search(query, n).scoreDocs)
				result.add(toDocument(searcher.storedFields().document(hit.doc)));
			return result;
		} finally {
			searcher.getIndexReader().close();
		}
	}

	/**
	 * Every word of the text (as the index splits it) in one of the fields; with lastAsPrefix, the
	 * last word as the beginning of a word. Null when the text has no word.
	 */
	private Query keywordQuery(String text, String[] fields, boolean lastAsPrefix) throws IOException {
		List<String> words = new ArrayList<String>();
		if (text != null) {
			TokenStream stream = analyzer.tokenStream("content", text);
			try {
				CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
				stream.reset();
				while (stream.incrementToken())
					words.add(term.toString());
				stream.end();
			} finally {
				stream.close();
			}
		}
		if (words.isEmpty())
			return null;
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		for (int i = 0; i < words.size(); i++) {
			BooleanQuery.Builder any = new BooleanQuery.Builder();
			for (String field : fields) {
				Term t = new Term(field, words.get(i));
				any.add(lastAsPrefix && i == words.size() - 1 ? new PrefixQuery(t) : new TermQuery(t), Occur.SHOULD);
			}
			query.add(any.build(), Occur.MUST);
		}
		return query.build();
	}

	/**
	 * The query limited to the types (when given) and to the documents under the path (when given).
	 */
	private static Query filter(Query query, List<String> types, String path) {
		BooleanQuery.Builder result = new BooleanQuery.Builder();
		result.add(query == null ? new MatchAllDocsQuery() : query, Occur.MUST);
		if (types != null && !types.isEmpty()) {
			BooleanQuery.Builder any = new BooleanQuery.Builder();
			for (String type : types)
				any.add(new TermQuery(new Term("type", type)), Occur.SHOULD);
			result.add(any.build(), Occur.FILTER);
		}
		if (!StringUtil.isNullOrEmpty(path))
			result.add(new PrefixQuery(new Term("pathkey", path)), Occur.FILTER);
		return result.build();
	}

	/**
	 * The documents grouped by the types in their order, then (unless excluded) the others.
	 */
	private static List<IDocument> classify(List<IDocument> docs, List<String> types, boolean exclude) {
		if (types == null || types.isEmpty())
			return docs;
		Map<String, List<IDocument>> byType = new LinkedHashMap<String, List<IDocument>>();
		for (String type : types)
			byType.put(type, new ArrayList<IDocument>());
		List<IDocument> others = new ArrayList<IDocument>();
		for (IDocument doc : docs) {
			List<IDocument> list = doc.getType() == null ? null : byType.get(doc.getType());
			(list == null ? others : list).add(doc);
		}
		List<IDocument> result = new ArrayList<IDocument>();
		for (List<IDocument> list : byType.values())
			result.addAll(list);
		if (!exclude)
			result.addAll(others);
		return result;
	}
}
