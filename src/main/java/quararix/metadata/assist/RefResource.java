/*
 * Holds a content string and its path, plus three optional lists: refIdList, affIdList and
 * extResList. merge folds another instance with an equal path into this one, list by list, and
 * keeps duplicates. eliminateDuplicates then drops the repeated entries. The merged flag links the
 * two calls, so a caller merging several instances should call eliminateDuplicates once
 * afterwards.
 */
package quararix.metadata.assist;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class RefResource{
	private String path;
	private String content;
	private List<String> refIdList;
	private List<String> affIdList;
	private List<CategoryResource> extResList;
	/**
	 * Set only when merge appends onto a list this instance already had; adopting a list into a
	 * null field leaves it false.
	 */
	private boolean merged = false;
	public RefResource(List<String> refIdList, String content, String path){
		this(refIdList, null, content, path, null);
	}
	
	public RefResource(List<String> refIdList, List<String> affIdList, String content, String path){
		this(refIdList, affIdList, content, path, null);
	}
	
	public RefResource(List<String> refIdList, String content, String path, List<CategoryResource> extResList){
		this(refIdList, null, content, path, extResList);
	}
	
	public RefResource(List<String> refIdList, List<String> affIdList, String content, String path, List<CategoryResource> extResList){
		this.refIdList = refIdList;
		this.affIdList = affIdList;
		this.content = content;
		this.path = path;
		this.extResList = extResList;
	}
	
	/**
	 * Requires ref's path to be non-null because it is dereferenced. Nothing changes unless it
	 * equals this path. For each list, a null in ref is skipped. A null here takes ref's list
	 * object itself, so later appends here also show in ref. Otherwise ref's entries are appended,
	 * which needs a modifiable list.
	 */
	public void merge(RefResource ref) {
		if(ref == null) {
			return;
		}
		String path = ref.getPath();
		if(!path.equals(this.path)) {
			return;
		}
		List<String> refIdList = ref.getRefIdList();
		List<String> affIdList = ref.getAffIdList();
		List<CategoryResource> extResList = ref.getExtResList();
		if(refIdList != null) {
			if(this.refIdList != null) {
				this.refIdList.addAll(refIdList);
				merged = true;
			} else {
				this.refIdList = refIdList;
			}
		}
		if(affIdList != null) {
			if(this.affIdList != null) {
				this.affIdList.addAll(affIdList);
				merged = true;
			} else {
				this.affIdList = affIdList;
			}
		}
		if(extResList != null) {
			if(this.extResList != null) {
				this.extResList.addAll(extResList);
				merged = true;
			} else {
				this.extResList = extResList;
			}
		}
	}
	
	/**
	 * Rebuilds each list through a LinkedHashSet, keeping first occurrences in order: [a, b]
	 * merged with [b, c] gives [a, b, b, c], then [a, b, c]. CategoryResource entries are compared
	 * by their equals and hashCode, and the new lists no longer share storage with any merged
	 * instance.
	 */
	public void eliminateDuplicates() {
		if(merged) {
			if(refIdList != null) {
				refIdList = new ArrayList<String>(new LinkedHashSet<String>(refIdList));
			}
			if(affIdList != null) {
				affIdList = new ArrayList<String>(new LinkedHashSet<String>(affIdList));
			}
			if(extResList != null) {
				extResList = new ArrayList<CategoryResource>(new LinkedHashSet<CategoryResource>(extResList));
			}
			merged = false;
		}
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public List<String> getRefIdList() {
		return refIdList;
	}
	public void setRefIdList(List<String> refIdList) {
		this.refIdList = refIdList;
	}

	public List<String> getAffIdList() {
		return affIdList;
	}

	public void setAffIdList(List<String> affIdList) {
		this.affIdList = affIdList;
	}

	public List<CategoryResource> getExtResList() {
		return extResList;
	}

	public void setExtResList(List<CategoryResource> extResList) {
		this.extResList = extResList;
	}
	
}
