/*
 * Compresses servlet responses with gzip and can cache the compressed bytes of selected GET
 * requests. doFilter passes a request straight down the chain when its URI ends with an excluded
 * suffix, isIncluded returns true, the client lacks gzip support or the agent is MSIE 6.0.
 * Otherwise it wraps the response so the chain's output goes into an in-memory GZIPOutputStream,
 * then sets Content-Length and writes the compressed body itself. Cached bodies live in a static
 * map of soft references shared by all instances and keyed by URI and query string. The finally
 * block commits the DAO module on every path.
 */
package quararix.freequery.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.freequery.migrate.ExportLog;
import quararix.oltp.FreeQueryModule;
import quararix.util.AppServerUtil;
import quararix.util.StringUtil;

public class GZIPFilter extends Filter{

	/**
	 * Two requests share a cache entry only when URI and query string are equal, and a null query
	 * string matches only another null.
	 */
	private static class GZipKey{
		private String uri;
		private String queryString;
		private GZipKey(String uri,String queryString){
			this.uri = uri;
			this.queryString = queryString;
		}
		public int hashCode(){
			// Uses the usual 31-multiplier combination; a null query string contributes 0, and the
			// URI must not be null.
			return uri.hashCode()*31+(queryString==null?0:queryString.hashCode());
		}
		public boolean equals(Object o){
			GZipKey key = (GZipKey)o;
			return key.uri.equals(uri) && (key.queryString==null?queryString==null:key.queryString.equals(queryString));
		}
	}

	/**
	 * Suffixes sent uncompressed by default; doInit replaces the whole array when IgnoredURISuffix
	 * is set.
	 */
	private String[] excludes= {"index.jsp","portal.jsp"};
	/**
	 * Static, so matchers registered through addMatcher apply to every filter instance; a URI is
	 * cacheable when any one of them matches.
	 */
	private static Set<GZipCacheMatcher> matchers = new HashSet<GZipCacheMatcher>();
	public static void addMatcher(GZipCacheMatcher matcher){
		matchers.add(matcher);
	}

	protected void doInit() throws Exception{
		// A value such as a.jsp;b.do splits into two suffixes that replace the defaults rather
		// than adding to them.
		String strExclude = filterConfig.getInitParameter("IgnoredURISuffix");
		if(!StringUtil.isNullOrEmpty(strExclude))
			excludes = strExclude.split(";");
	}

	protected void doDestroy() {
	}

	/**
	 * Soft references let the garbage collector drop cached bodies under memory pressure; a
	 * cleared reference reads as a miss and the body is rebuilt.
	 */
	private static Map<GZipKey, SoftReference<GzipCache>> cacheMap = new ConcurrentHashMap<GZipKey, SoftReference<GzipCache>>();

	@Override
	public void doFilter(final HttpServletRequest request, final HttpServletResponse response, FilterChain chain)
	throws Exception {
		try{
			// On this path the response is not wrapped, so the chain writes uncompressed output to
			// the client and nothing is cached.
			if (isExcluded(request) || isIncluded(request)
					|| !acceptsEncoding(request, "gzip") || !isIECompatible(request)){
				try{
					chain.doFilter(request,response);
				}catch(ServletException e){
					ServletException original = e;
					// Unwraps nested ServletExceptions to the innermost root cause only to decide
					// on a heap dump; the original exception is rethrown unchanged.
					while(e.getRootCause()!=null && e.getRootCause() instanceof ServletException){
						e = (ServletException)e.getRootCause();
					}
					Throwable cause = e.getRootCause();
					if(cause instanceof OutOfMemoryError){
						new ExportLog().heapDumpToLog();
					}
					throw original;
				}catch(OutOfMemoryError e){
					new ExportLog().heapDumpToLog();
					throw e;
				}
				return;
			}


			String uri = request.getRequestURI();
			// Caching needs both the global language-bundle flag and a GET request; the branches
			// below then decide by URI.
			boolean isCacheable = StringUtil.isCacheLanguageBundle() &&
								  request.getMethod().equals("GET");
			if(isCacheable){
				if(uri.endsWith("/gbk.jsp")){
					isCacheable = true;
				}else if(uri.endsWith("/clearcache.jsp")){
					// A clearcache.jsp request empties the shared cache and is compressed but
					// never stored.
					isCacheable = false;
					cacheMap.clear();
				}else{
					isCacheable = false;
					for (GZipCacheMatcher matcher : matchers) {
						if(matcher.match(uri)){
							isCacheable = true;
							break;
						}
					}
				}
			}
			if(isCacheable){
				GZipKey key = new GZipKey(uri,request.getQueryString());
				SoftReference<GzipCache> ref = cacheMap.get(key);
				GzipCache gzipCache = ref==null?null:ref.get();
				// A hit writes the stored bytes with the gzip header and stored content type and
				// skips the chain; a missing or cleared entry falls through to regeneration.
				if(gzipCache!=null){
					byte[] buff = gzipCache.getBuff();
					if (buff!=null) {
						ResponseUtil.addGzipHeader(response);
						String contentType = gzipCache.getContentType();
						response.setContentType(contentType);
						response.getOutputStream().write(buff);
						return;
					}
				}
			}

			final ByteArrayOutputStream compressed =
				new ByteArrayOutputStream();
			final GZIPOutputStream gzout = new GZIPOutputStream(compressed);
			// One-element array so the anonymous wrapper can change it: 0 means no output
			// requested yet, 1 means output is being compressed into compressed, 2 means output
			// goes straight to the client uncompressed.
			final int added[] = new int[1];

			GenericResponseWrapper wrapper = new GenericResponseWrapper(response, gzout){
				public ServletOutputStream getOutputStream()
		        throws IOException {
		    		// If the real response is already committed before any output was requested,
		    		// or state 2 was already chosen, the wrapper settles on state 2 and returns
		    		// the underlying stream.
		    		if((added[0]==0 && getResponse().isCommitted()) ||
		    			added[0]==2){
		    			if(added[0]==1){
		    				gzout.close();
		    				GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed.toByteArray()));
		    				compressed.reset();
		    				byte[] buff = new byte[4096];
		    				int readed;
		    				while((readed = in.read(buff)) > 0){
		    					compressed.write(buff, 0, readed);
		    				}
		    				in.close();
		    				added[0] = 2;
		    				ServletOutputStream o = getResponse().getOutputStream();
		    				compressed.writeTo(o);
		    				return o;
		    			}else{
		    				added[0] = 2;
		    				return getResponse().getOutputStream();
		    			}
		    		}
		    		// The first request for output adds the gzip header and enters state 1, so the
		    		// superclass stream writes into gzout.
		    		if(added[0]==0){
		    			ResponseUtil.addGzipHeader(this);
		    			added[0] = 1;
		    		}
		    		return super.getOutputStream();
		        }

				// Shares the state in added with getOutputStream, so a writer and a stream
				// requested on one response follow the same mode.
				public PrintWriter getWriter()
				throws IOException {
					if((added[0]==0 && getResponse().isCommitted()) ||
							added[0]==2){
			    		if(added[0]==1){
			    			gzout.close();
			    			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed.toByteArray()));
			    			compressed.reset();
			    			byte[] buff = new byte[4096];
			    			int readed;
			    			while((readed = in.read(buff)) > 0){
			    				compressed.write(buff, 0, readed);
			    			}
		    				in.close();
		    				added[0] = 2;
		    				PrintWriter w = getResponse().getWriter();
		    				w.write(compressed.toString("UTF-8"));
		    				return w;
		    			}else{
		    				added[0] = 2;
		    				return getResponse().getWriter();
		    			}
			    	}
		    		if(added[0]==0){
		    			ResponseUtil.addGzipHeader(this);
		    			added[0] = 1;
		    		}
					return super.getWriter();
				}

				public void flushBuffer() throws IOException{
					// With server type 3 the flush is ignored; on other servers the superclass
					// flush runs.
					if (AppServerUtil.getServerType()==3) {
					}else {
						super.flushBuffer();
					}
				}
			};

			try{
				chain.doFilter(request,wrapper);
			}catch(ServletException e){
				ServletException original = e;
				while(e.getRootCause()!=null && e.getRootCause() instanceof ServletException){
					e = (ServletException)e.getRootCause();
				}
				Throwable cause = e.getRootCause();
				if(cause instanceof OutOfMemoryError){
					new ExportLog().heapDumpToLog();
				}
				throw original;
			}catch(OutOfMemoryError e){
				new ExportLog().heapDumpToLog();
				throw e;
			}
			// Closing gzout writes the gzip trailer, so compressed holds a complete gzip stream
			// only after this and toByteArray must come later.
			wrapper.flush();
			gzout.close();

			// Read after the chain finishes, so a status set by the servlet drives both body
			// suppression and caching.
			int statusCode = wrapper.getStatus();

			byte[] compressedBytes = compressed.toByteArray();
			// When either ResponseUtil check holds, the body becomes an empty array and
			// Content-Length is set to 0.
			boolean shouldGzippedBodyBeZero = ResponseUtil.shouldGzippedBodyBeZero(compressedBytes,request);
			boolean shouldBodyBeZero = ResponseUtil.shouldBodyBeZero(request, wrapper.getStatus());
			if (shouldGzippedBodyBeZero || shouldBodyBeZero) {
			    // No reason to write a body if no content was written or the status code requires none
			    compressedBytes = new byte[0];
			}

			// Write the compressed bytes
			response.setContentLength(compressedBytes.length);
			// The body is written only while still compressing (added[0] is 1); in bypass mode the
			// content was already sent directly, and 404 responses never reach the cache.
			if(added[0]==1 && response.containsHeader("Content-Encoding")){
				if(isCacheable && statusCode!=404){
					GZipKey key = new GZipKey(uri,request.getQueryString());
					String contentType = response.getContentType();
					GzipCache gzipCache = new GzipCache(contentType,compressedBytes);
					// Stores the final bytes, possibly empty, and replaces any earlier entry for
					// the same URI and query string.
					cacheMap.put(key,new SoftReference<GzipCache>(gzipCache));
				}
				response.getOutputStream().write(compressedBytes);
			}
		}finally{
			// Runs after bypass, cache hits and exceptions alike.
			FreeQueryModule.getInstance().getDaoModule().doCommit();
		}
	}

	/**
	 * Matches by suffix, so portal.jsp also excludes a URI ending in myportal.jsp.
	 */
	private boolean isExcluded(HttpServletRequest request) {
		for(int i=0; i<excludes.length; ++i)
			if(request.getRequestURI().endsWith(excludes[i]))
				return true;
		return false;
	}

	private boolean isIECompatible(HttpServletRequest request){
		String agent = request.getHeader("User-Agent");
		// Returns false when MSIE 6.0 is found at an index above zero in the User-Agent; a missing
		// header counts as compatible.
		if(agent!=null && agent.indexOf("MSIE 6.0")>0){
			return false;
		}else{
			return true;
		}
	}

	/**
	 * A substring test, so any Accept-Encoding value containing gzip returns true whatever its
	 * quality value.
	 */
	protected boolean acceptsGzipEncoding(HttpServletRequest request) {
		String ae = request.getHeader("Accept-Encoding");
		if (ae != null && ae.indexOf("gzip") != -1) {
			return true;
		}
		return false;
	}

}
