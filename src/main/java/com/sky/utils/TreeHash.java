/*
 * Builds a tree of nodes, placing each added item under the node whose id matches the item's
 * parent, and prunes empty branches that are marked as non-leaf.
 */
package com.sky.utils;

import com.google.gson.annotations.Expose;
import com.sky.data.SqlResultRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeHash {

	@Expose
	public String id;

	@Expose
	public String text;

	public String parent = "";

	@Expose
	public boolean leaf = false;

	@Expose
	public boolean expanded = false;

	@Expose
	public List<TreeHash> records;

	@Expose
	public SqlResultRow resource;

	public TreeHash(String index) {
		this.id = index;
		leaf = true;
	}

	public void add(TreeHash item) {
		// The search runs depth-first through every child, and an item whose parent is not yet in
		// the tree is dropped, so parents must be added first.
		if (id.equals(item.parent)) {
			if (records == null) {
				records = new ArrayList<TreeHash>();
			}
			records.add(item);
		} else if (records != null) {
			Iterator<TreeHash> iter = records.iterator();
			while (iter.hasNext()) {
				TreeHash ti = iter.next();
				ti.add(item);
			}
		}
	}

	public void clean() {
		if (records != null) {
			Iterator<TreeHash> iter = records.iterator();
			while (iter.hasNext()) {
				TreeHash ti = iter.next();
				if (!ti.leaf) {
					ti.clean();
					// The child is cleaned before this check, so a branch whose non-leaf
					// descendants were all pruned is removed too.
					if (ti.records == null || ti.records.size() < 1) {
						iter.remove();
					}
				}
			}
		}
	}
}
