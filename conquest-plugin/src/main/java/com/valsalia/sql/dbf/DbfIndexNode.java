package com.valsalia.sql.dbf;

import com.caigen.global.ArrayKeyList;
import com.caigen.global.ByteUtil;
import com.caigen.global.KeyList;
import com.caigen.global.NumberBytes;
import com.caigen.global.RecordCollector;
import com.caigen.global.RecordVisitor;
import com.caigen.global.SlotComparator;
import com.caigen.global.Errors;
import com.valsalia.sql.IndexFile;
import com.valsalia.sql.IndexNode;
import com.valsalia.sql.LowerBound;
import com.valsalia.sql.UpperBound;

import java.sql.SQLException;

/**
 * A B-tree node stored in one page of a DBF index.
 */
class DbfIndexNode extends IndexNode implements SlotComparator {

	/**
	 * A zero slot offset is skipped, and a zero child page means there is no subtree.
	 */
	static final int ZERO_SLOT = 0;
	/**
	 * Each node is one 1024 byte page holding a two byte key count, then a table of two byte
	 * offsets, then fixed size entries. Offsets are page relative, so a content offset is the slot
	 * minus head.length. An entry holds a four byte child page at 0, a four byte record number at
	 * 4 and the key at 8. The slot after the last key holds only the right most child page.
	 */
	private static final int PAGE_SIZE = 1024;
	private int childIndex;

	/**
	 * Formats an empty page by writing count + 1 offsets: one per entry plus the trailing right
	 * most pointer slot. The first entry starts right after the count and the table. Example:
	 * count 3 and entrySize 20 give offsets 10, 30, 50 and 70 at bytes 2 to 9. The key count at
	 * bytes 0 and 1 is left untouched.
	 */
	protected static final void writeOffsets(byte[] buf, int count, int entrySize) {
		// the offset table follows the two byte count
		int base = 2;
		// slot wise
		int pos = 0;
		// initial offset to be written to byte[]
		int value = base + count * 2 + 2;
		while (pos <= count * 2) {
			// write the offset to buffer
			NumberBytes.writeInt(value, buf, base + pos, 2);
			// offset pointer to next
			pos += 2;
			// offset to data changes accordingly
			value += entrySize;
		}
	}

	
	/**
	 * Find my index in my parent node.
	 * 
	 */
	private final int findChildIndex() throws SQLException {
		if (parent == null) {
			throw Errors.create("Please reindex index expression " + owner.expression +
			          ": Failed to find its parent node for a child index node at:" + position,
			          143360);
		}

		// Children are numbered 0 to keyCount, the last being the right most pointer. The cached
		// childIndex can be stale after inserts or removals in the parent. It is trusted only
		// while the parent's pointer at that index still equals this page; otherwise all keyCount
		// + 1 pointers are scanned.
		int slot = ((DbfIndexNode) parent).getSlot(childIndex);

		int pos = (int) position;
		if (childIndex <= parent.keyCount
		        && position == NumberBytes.readInt(parent.content, (slot - head.length), 4)) {
			return childIndex;
		}
		else {
			childIndex = 0;
			while (childIndex <= parent.keyCount) {
				slot = ((DbfIndexNode) parent).getSlot(childIndex);
				if (NumberBytes.readInt(parent.content, slot - head.length,
				                         4) == pos) {
					return childIndex;
				}
				childIndex++;
			}
		}
		throw Errors.create("Please reindex index expression " + owner.expression +
		          ": Failed to find a child node at:" + position + " in his parent node.",
		          143360);
	}

	protected DbfIndexNode(DbfIndexFile header) throws SQLException {
		super(header);
		initNode();
	}

	/**
	 * Reuses the cached node for a page so visits and edits share one object per page, and a
	 * freshly read node is cached before use.
	 */
	private static DbfIndexNode loadChild(DbfIndexNode parent, long pos,
	                                      int childIndex)
	        throws SQLException {

		// search from storage buffers first
		IndexNode node = parent.owner.findCachedNode(parent, pos);
		if (node == null) {
			// else, create it and cache it in storage
			node = new DbfIndexNode(parent, pos, childIndex);
			parent.owner.cacheNode(node);
		}
		return (DbfIndexNode) node;
	}

	private DbfIndexNode(DbfIndexNode parent, long pos, int childIndex) throws SQLException {
		super(parent, pos);
		// Any non-zero child pointer must be a positive multiple of the page size; anything else
		// asks for a reindex.
		if (pos % PAGE_SIZE != 0 || pos < PAGE_SIZE) {
			throw Errors.create("Please reindex index expression " + owner.expression +
			          ": Failed to find a child node at:" + pos + " in his parent node.",
			          143360);
		}
		// my index in the parent node
		this.childIndex = childIndex;
		initNode();
	}

	@Override
	protected void initNode() throws SQLException {
		// content holds the page after the two byte count, so page offset p maps to content[p -
		// 2].
		head = new byte[2];
		content = new byte[PAGE_SIZE - head.length];
		IndexFile dbf = owner;
		dbf.pages().readPage(position, head, content);
		keyCount = readCount(head);
	}

	private static final int readCount(byte[] buf) {
		return NumberBytes.readInt(buf, ZERO_SLOT, 2);
	}

	protected static final void writeCount(byte[] buf, int count) {
		NumberBytes.writeInt(count, buf, ZERO_SLOT, 2);
	}

	private void setCount(int count) {
		keyCount = count;
		writeCount(head, count);
		headChanged = true;
	}

	@Override
	public void visit(RecordVisitor visitor,
	                  byte[][] keys, int operator, Object descendAll,
	                  int mode)
	        throws SQLException {

		DbfIndexNode child;
		IndexFile dbf = owner;
		if (isInternal()) {
			int k = ZERO_SLOT;
			int end = keyCount;
			// For operator 1036 the scan starts where binary search places keys[0], not at the
			// first key.
			if (operator == 1036) {
				// find the first matching item
				k = dbf.descending[0] ?
				    ByteUtil.findDescending(content, 8 - head.length, keyCount,
				                       this, keys[0]) :
				    ByteUtil.findAscending(content, 8 - head.length,
				                       keyCount, this, keys[0]);
				// when a key is not found, a negative number is returned:
				if (k < 0) {
					// Example: a miss returning -4 gives insertion point 3.
					k = -1 - k;
				}
				/*
				 * a unique index with a full length key matches one entry at most
				 */
				if (dbf.isUnique() && k < keyCount && dbf.keyLength == keys[0].length) {
					// A shorter key is a prefix and can match several unique entries, so the scan
					// is cut to one entry only for a full length key.
					end = k + 1;
				}
			}
			// do visitation from k to end
			for (; k < end; k++) {
				int slot = getSlot(k);
				if (slot == ZERO_SLOT) {
					continue;
				}

				// matchEntry bits as used here: 4 set skips the subtree left of this key, 2 ends
				// the whole visit, and 1 accepts this entry's record. The child is visited before
				// the record so records come out in key order.
				int result = matchEntry(dbf, content, slot - head.length + 8, mode, keys, operator,
				                     descendAll, true);
				if ( (result & 4) == 0) {
					int pos = getChildPage(slot);
					/**
					 * visit my descendants
					 */
					if (pos != ZERO_SLOT) {
						child = loadChild(this, pos, k);
						child.visit(visitor, keys, operator, descendAll, mode);
					}
				}

				if ( (result & 2) != 0) {
					// Returning here also skips the trailing right subtree.
					return;
				}
				if ( (result & 1) != 0) {
					int rec = getRecordNumber(slot);
					if (rec > 0) { //matchKey
						visitor.accept(rec);
					}
				}
			}
			// traverse the subtree right of the last visited key
			int slot = getSlot(k);
			// After the loop k is just past the last visited key, so its child pointer leads to
			// keys beyond that one.
			if (slot != ZERO_SLOT) {
				int pos = getChildPage(slot);
				if (pos != ZERO_SLOT) {
					child = loadChild(this, pos, k);
					child.visit(visitor, keys, operator, descendAll, mode);
				}
			}
		}
		else {
			/**
			 * OK, I am a leaf node, just compare my keys one by one.
			 */
			int k = ZERO_SLOT;
			int end = keyCount;
			if (operator == 1036) {
				// find the first matching item
				k = dbf.descending[0] ?
				    ByteUtil.findDescending(content, 8 - head.length, keyCount,
				                       this, keys[0]) :
				    ByteUtil.findAscending(content, 8 - head.length,
				                       keyCount, this, keys[0]);
				// when a key is not found, a negative number is returned:
				if (k < 0) {
					k = -1 - k;
				}
				/*
				 * a unique index with a full length key matches one entry at most
				 */
				if (dbf.isUnique() && k < keyCount && dbf.keyLength == keys[0].length) {
					end = k + 1;
				}
			}

			for (; k < end; k++) {
				int slot = getSlot(k);
				if (slot == ZERO_SLOT) {
					continue;
				}

				int result = matchEntry(dbf, content, slot - head.length + 8, mode, keys, operator,
				                     descendAll, false);
				if ( (result & 2) != 0) {
					return;
				}
				if ( (result & 1) != 0) {
					int rec = getRecordNumber(slot);
					if (rec > 0) { //matchKey
						visitor.accept(rec);
					}
				}
			}
		}
	}

	@Override
	public void visitRange(RecordVisitor visitor,
	                  LowerBound left, UpperBound right)
	        throws SQLException {

		DbfIndexNode child;
		IndexFile dbf = owner;
		if (isInternal()) {
			int k;
			// do visitation over all keys
			for (k = ZERO_SLOT; k < keyCount; k++) {
				int slot = getSlot(k);
				if (slot == ZERO_SLOT) {
					continue;
				}

				// Bits mean the same as in visit, but every key is tested since there is no
				// starting search.
				int result = matchRange(dbf, content, slot - head.length + 8, left, right, true);
				if ( (result & 4) == 0) {
					int pos = getChildPage(slot);
					/**
					 * visit my descendants
					 */
					if (pos != ZERO_SLOT) {
						child = loadChild(this, pos, k);
						child.visitRange(visitor,  left,right);
					}
				}

				if ( (result & 2) != 0) {
					return;
				}
				if ( (result & 1) != 0) {
					int rec = getRecordNumber(slot);
					if (rec > 0) { //matchKey
						visitor.accept(rec);
					}
				}
			}
			// traverse the subtree right of the last key
			int slot = getSlot(k);
			if (slot != ZERO_SLOT) {
				int pos = getChildPage(slot);
				if (pos != ZERO_SLOT) {
					child = loadChild(this, pos, k);
					child.visitRange(visitor, left,right);
				}
			}
		}
		else {
			/**
			 * OK, I am a leaf node, just compare my keys one by one.
			 */
			for (int k = ZERO_SLOT; k< keyCount; k++) {
				int slot = getSlot(k);
				if (slot == ZERO_SLOT) {
					continue;
				}

				int result = matchRange(dbf, content, slot - head.length + 8, left, right, false);
				if ( (result & 2) != 0) {
					return;
				}
				if ( (result & 1) != 0) {
					int rec = getRecordNumber(slot);
					if (rec > 0) { //matchKey
						visitor.accept(rec);
					}
				}
			}
		}
	
	}
	@Override
	public final void traverse(RecordCollector result) throws SQLException {
		if (isInternal()) {
			// for every key, first its child, then the key itself
			int k = ZERO_SLOT; // first node is 0
			for (; k < keyCount; k++) {
				int slot = getSlot(k);
				if (slot == ZERO_SLOT) {
					continue;
				}

				// first visit the child in front of my key
				int pos = getChildPage(slot);
				if (pos != ZERO_SLOT) {
					DbfIndexNode child = loadChild(this, pos, k);
					child.traverse(result);
				}

				// then visit me (if I am a valid node)
				int rec = getRecordNumber(slot);
				if (rec > 0) {
					// I am a valid node: there exists a record number
					// the key is a valid key;
					result.add((long) rec);
				}
			}

			// ok, last visit my right most child
			int slot = getSlot(k); // last slot
			if (slot != ZERO_SLOT) { // valid slot

				int pos = getChildPage(slot);
				if (pos != ZERO_SLOT) {
					DbfIndexNode child = loadChild(this, pos, k);
					child.traverse(result);
				}
			}
		}
		else {
			// this is a leaf node
			// All the keys are returned in slot order
			for (int k = ZERO_SLOT; k < keyCount; k++) {
				int slot = getSlot(k);
				if (slot == ZERO_SLOT) {
					continue;
				}

				int rec = getRecordNumber(slot);
				if (rec > 0) {
					// I am a valid node: there exists a record number
					// a valid key.
					result.add((long) rec);
				}
			}

		}
	}

	/**
	 * Returns the keys of this subtree in tree order, keyLength bytes each. Unlike traverse,
	 * entries are included whatever their record number.
	 */
	protected KeyList collectEntries() throws SQLException {
		KeyList list = new ArrayKeyList();
		collectInto(list);
		return list;
	}
	
	private final void collectInto(KeyList list)
	        throws SQLException {
		
		// for every key, first its child, then the key itself
		int k = ZERO_SLOT; // first node is 0
		for (; k < keyCount; k++) {
			int slot = getSlot(k);
			if (slot == ZERO_SLOT) {
				continue;
			}

			// first visit the child in front of my key
			int pos = getChildPage(slot);
			if (pos != ZERO_SLOT) {
				DbfIndexNode child = loadChild(this, pos, k);
				child.collectInto( list);
			}

			// then my key
			byte[] keybytes = ByteUtil.slice(content,
	                slot - head.length + 8,
	                owner.keyLength);
			list.add(keybytes);
		}

		// ok, last visit my right most child
		int slot = getSlot(k); // last slot
		if (slot != ZERO_SLOT) { // valid slot

			int pos = getChildPage(slot);
			if (pos != ZERO_SLOT) {
				DbfIndexNode child = loadChild(this, pos, k);
				child.collectInto( list);
			}
		}
	}
	
	@Override
	protected boolean deleteKey(byte[] key, long rec)
	        throws SQLException {

		int k;
		DbfIndexNode child;
		int slot, pos;
		int slotSize = ((DbfIndexFile) owner).entrySize;
		int index;
		if (isInternal()) {

			int matchIndex = ZERO_SLOT;
			index = owner.descending[0] ?
			        ByteUtil.findDescending(content, 8 - head.length, keyCount, this, key) :
			        ByteUtil.findAscending(content, 8 - head.length, keyCount, this, key);

			int end = keyCount;
			// when a key is not found, a negative number is returned:
			if (index < 0) {
				index = -1 - index;
			}
			/*
			 * when the index is unique, only the found key can match
			 */
			if (owner.isUnique() && index < keyCount) {
				// With duplicates allowed, equal keys can sit in several entries and subtrees, so
				// the loop may go past the found position.
				end = index + 1;
			}
			// do visitation from k to end
			for (k = index; k < end; k++) {
				slot = getSlot(k);
				if (slot == ZERO_SLOT) {
					continue;
				}

				int cmp = owner.compare(content, slot - head.length + 8, key);
				if ( (!owner.descending[0] && cmp >= 0) ||
				    (owner.descending[0] && cmp <= 0)) {

					pos = getChildPage(slot);

					// A match needs both the key and the record number, since a non-unique index
					// holds the same key for several records.
					if (cmp == 0 &&
					    NumberBytes.readInt(content,
					                         slot - head.length + 4,
					                         recordNumberWidth()) == rec) {
						// A zero child pointer means the entry has no left subtree, so it can be
						// removed directly.
						if (pos == ZERO_SLOT) {
							// it is a leaf node: just remove it, no much ado !
							removeAt(k);
						}
						else {/*
								 * it is an internal node
									 */
							// load the right most leaf node of his subtree
							child = loadChild(this, pos, k);
							// The entry is replaced by its predecessor, the last entry of the
							// right most leaf in its left subtree. Only the record and key from
							// offset 4 are copied, so this entry keeps its child pointer.
							while (child.isInternal()) {
								child = loadChild(child, child.getChildPage(child
								        .getSlot(child.keyCount)), child.keyCount);
							}
							// and then take over the record number and key of its last entry
							ByteUtil.copy(child.content,
							                     child.getSlot(child.keyCount - 1) -
							                     head.length + 4,
							                     /* origin */
							                     content,
							                     slot - head.length + 4,
							                     /* target */
							                     slotSize - 4 /* size */);
							contentChanged = true;
							markChanged();
							// and then remove that last entry from the leaf node
							child.removeAt(child.keyCount - 1);
						}
						return true; // a key is deleted, just like recursive.
					}

					// otherwise search the subtree.
					if (pos != ZERO_SLOT) {
						child = loadChild(this, pos, k);
						// An equal key with another record may still have the target in its left
						// subtree.
						if (child.deleteKey(key, rec)) {
							return true;
						}
					}

					// the key cannot be found further on
					if ( (!owner.descending[0] && cmp > 0) ||
					    (owner.descending[0] && cmp < 0)) {
						// An entry strictly past the key ends the search, after its left subtree
						// has been searched.
						break;
					}
				}

			}

			// traverse the subtree right of the last visited key
			slot = getSlot(k);
			if (slot != ZERO_SLOT) {
				pos = getChildPage(slot);
				if (pos != ZERO_SLOT) {
					child = loadChild(this, pos, k);
					return child.deleteKey(key, rec);
				}
			}
			return false;

		}
		else { // this is a leaf node

			// A leaf node: it is easier to locate the key

			index = owner.descending[0] ?
			        ByteUtil.findDescending(content, 8 - head.length, keyCount, this, key) :
			        ByteUtil.findAscending(content, 8 - head.length, keyCount, this, key);
			// when a key is not found, a negative number is returned:
			int end = keyCount;
			if (index < 0) {
				index = -1 - index;
			}
			/*
			 * when the index is unique, only the found key can match
			 */
			if (owner.isUnique() && index < keyCount) {
				end = index + 1;
			}
			// do visitation from k to end
			for (k = index; k < end; k++) {
				slot = getSlot(k);
				if (slot == ZERO_SLOT) {
					continue;
				}
				int cmp = owner.compare(content, slot - head.length + 8, key);
				if ( (!owner.descending[0] && cmp > 0) ||
				    (owner.descending[0] && cmp < 0)) {
					// Leaf keys are sorted, so once one is past the key no later entry can match.
					break; // key not found ?!
				}
				if (cmp == 0 &&
				    NumberBytes.readInt(content, slot - head.length + 4
				                         , recordNumberWidth()) == rec) {
					removeAt(k);
					return true; // a deleting indeed.
				}

			}
			return false;
		}
	}

	private void removeAt(int k)
	        throws SQLException {

		int slot, nextSlot;
		IndexFile dbf = owner;
		int slotSize = ((DbfIndexFile) dbf).entrySize;
		int count = ((DbfIndexFile) dbf).maxEntries; 

		// Removes entry k by shifting later entries down one slot and moving the right most
		// pointer into the slot that becomes last. With k equal to keyCount only the right most
		// pointer is cleared, so entry keyCount - 1's pointer becomes the right most one once the
		// count drops.
		slot = getSlot(k);
		if (k < keyCount) {

			for (int i = k + 1; i < keyCount; i++) {
				nextSlot = getSlot(i);

				// key and data
				ByteUtil.copy(content, nextSlot - head.length, content,
				                     slot - head.length, slotSize /* size */);
				slot = nextSlot;
			}

			// now slot is the next slot
			ByteUtil.copy(content, getSlot(keyCount) - head.length, content,
			                     slot - head.length, 4);
		}
		else {
			ByteUtil.clear(content, slot - head.length,
			                     4);
		}

		setCount(keyCount - 1);
		contentChanged = true;
		markChanged();
		// check: should I merge with near siblings if count < count/2
		if (parent != null && parent.keyCount == 0) {
			// my parent holds no key: it takes over my content and my page is freed
			dbf.freePage( (int) position);
			// The parent takes this node's head and content arrays themselves, so this node must
			// not be used afterwards.
			dbf.releaseNode(this);
			parent.keyCount = keyCount;
			parent.head = head;
			parent.content = content;
			parent.contentChanged = true;
			parent.markChanged();
		}
		else if (keyCount < count / 2 && parent != null && parent.keyCount > 0) {
			// A node is underfull below half of maxEntries, e.g. fewer than 5 keys when maxEntries
			// is 10. The sibling is the right neighbour unless this is the right most child, so
			// left and right are always adjacent.
			int index = findChildIndex();
			DbfIndexNode left;
			DbfIndexNode right;
			if (index == parent.keyCount) {
				// right most child, take my left sibling
				left = loadChild( ( (DbfIndexNode) parent), ( (DbfIndexNode) parent).getChildPage( ( (DbfIndexNode) parent).getSlot(
				        index - 1)), index - 1);
				right = this;
			}
			else {
				right = loadChild( ( (DbfIndexNode) parent), ( (DbfIndexNode) parent).getChildPage( ( (DbfIndexNode) parent).getSlot(
				        index + 1)), index + 1);
				left = this;
			}
			( (DbfIndexNode) parent).rebalanceWith(left, right);
		}
	}

	private void rebalanceWith(DbfIndexNode left, DbfIndexNode right)
	        throws SQLException {

		// Called on the parent of two adjacent children. left and right are children index and
		// index + 1, and the separator is the key of parent entry index.
		IndexFile dbf = owner;
		int slotSize = ((DbfIndexFile) dbf).entrySize;
		int count = ((DbfIndexFile) dbf).maxEntries;
		int i;
		int pos, correspond;

		// Merge when both nodes plus the separator fit in one page: maxEntries 10, left 4 and
		// right 5 give exactly 10.
		if (left.keyCount + 1 /* separating key */+ right.keyCount <=
		    count) {
			/**
			 * Merge both nodes and the separating key into the left one.
			 */
			// first insert my pair from parent
			int index = left.findChildIndex();
			// The separator's record and key land in left's right most slot, whose child pointer
			// (left's old right most child) becomes the child in front of it.
			ByteUtil.copy(content, getSlot(index) - head.length + 4,
			                     left.content, left.getSlot(left.keyCount) - head.length +
			                     4, slotSize - 4);

			// copy all cells of right into left
			for (i = 0; i < right.keyCount; i++) {
				pos = right.getSlot(i);
				correspond = left.getSlot(left.keyCount + 1 + i);
				ByteUtil.copy(right.content, pos - head.length,
				                     left.content, correspond - head.length, slotSize);
			}
			// set left 's last pointer to right's last pointer
			ByteUtil.copy(right.content, right.getSlot(right.keyCount) -
			                               head.length, left.content,
			                     left.getSlot(left.keyCount + 1 + right.keyCount) -
			                               head.length, 4);
			left.setCount(left.keyCount + 1 + right.keyCount);
			left.contentChanged = true;
			left.markChanged();

			// remove the right child and its key in parent
			int rightIndex = right.findChildIndex();
			// Parent entry index keeps pointing to left but must carry the key that followed
			// right, so that key is copied over before entry rightIndex is removed. If right was
			// the right most child, removing the last pointer already drops the separator.
			if (rightIndex < keyCount) {
				// the key of the right child moves into the left child's slot
				ByteUtil.copy(content,
				                     getSlot(rightIndex) - head.length + 4,
				                     content,
				                     getSlot(index) -
				                     head.length + 4,
				                     slotSize - 4);
			}
			// This can leave the parent underfull, which rebalances further up.
			removeAt(rightIndex);

			// as right is removed from parent and his cells are in left
			dbf.freePage( (int) right.position);
			owner.releaseNode(right);
		}
		else {
			/**
			 * Spread the keys of both nodes evenly.
			 */
			// first set up left 's count
			int total = left.keyCount + 1 + right.keyCount;
			// count is the separator position: left ends with count - 1 keys and handCount keys
			// cross over. Example: left 8 and right 3 give total 12, count 6 and handCount 3,
			// leaving left 5 and right 6.
			count = total / 2;
			if (total % 2 != 0) {
				count = count + 1;
			}

			int handCount = left.keyCount + 1 - count;
			if (handCount == 0) {
				// The keys are already evenly spread, so nothing is written.
				return; // not rebalance !
			}
			else if (handCount > 0) {
				/*
				 * Move some entries from left to right
					 */

				// first shift end
				ByteUtil.copy(right.content,
				                     right.getSlot(right.keyCount) - head.length,
				                     right.content,
				                     right.getSlot(right.keyCount + handCount) -
				                     head.length, 4);

				// second shift the old entries of right
				for (i = right.keyCount - 1; i >= 0; i--) {
					ByteUtil.copy(right.content,
					                     right.getSlot(i) - head.length,
					                     right.content,
					                     right.getSlot(i + handCount) - head.length,
					                     slotSize);
				}

				// third the separating key from parent into right
				pos = left.findChildIndex();
				// The old separator becomes right's entry handCount - 1, and its child pointer is
				// left's old right most pointer, written below.
				correspond = right.getSlot(handCount - 1);
				ByteUtil.copy(content, getSlot(pos) - head.length +
				                     4, right.content,
				                     correspond - head.length + 4,
				                     slotSize - 4);

				for (i = 0; i < handCount - 1; i++) {
					pos = left.getSlot(left.keyCount + 1 - handCount + i);
					correspond = right.getSlot(i);
					ByteUtil.copy(left.content, pos - head.length, right.content,
					                     correspond - head.length, slotSize);
				}

				// then the last pointer of left
				pos = left.getSlot(left.keyCount);
				correspond = right.getSlot(handCount - 1);
				ByteUtil.copy(left.content, pos - head.length, right.content,
				                     correspond - head.length, 4);

				// the new separating key comes from left
				pos = left.getSlot(left.keyCount - handCount);
				// Left's entry keyCount - handCount moves up as the new separator. Its child
				// pointer stays behind as left's right most pointer once the count drops.
				ByteUtil.copy(left.content, pos - head.length +
				                     4, content,
				                     getSlot(left.findChildIndex()) - head.length +
				                     4, slotSize - 4);
			}
			else {
				handCount = -handCount;
				/* Move some entries from right to left */

				// first the separating key from parent to my last key
				pos = left.findChildIndex();
				ByteUtil.copy(content, getSlot(pos) - head.length +
				                     4, left.content,
				                     left.getSlot(left.keyCount) - head.length + 4,
				                     slotSize - 4);
				// second the first entries of right
				for (i = 0; i < handCount - 1; i++) {
					ByteUtil.copy(right.content, right.getSlot(i) - head.length,
					                     left.content, left.getSlot(left.keyCount + 1 + i) -
					                     head.length, slotSize);
				}

				// Right's entry handCount - 1 supplies left's new right most pointer and the new
				// separator.
				ByteUtil.copy(right.content, right.getSlot(handCount - 1) -
				                     head.length, left.content,
				                     left.getSlot(left.keyCount + handCount) -
				                     head.length, 4);
				ByteUtil.copy(right.content, right.getSlot(handCount - 1) -
				                     head.length + 4, content,
				                     getSlot(left.findChildIndex()) -
				                     head.length + 4,
				                     slotSize - 4);

				// third shift right
				for (i = 0; i < right.keyCount - handCount; i++) {
					ByteUtil.copy(right.content, right.getSlot(i + handCount) -
					                     head.length, right.content,
					                     right.getSlot(i) - head.length, slotSize);
				}
				// The right most pointer shifts down along with the entries.
				ByteUtil.copy(right.content, right.getSlot(right.keyCount) - head.length,
				                     right.content,
				                     right.getSlot(right.keyCount - handCount) -
				                     head.length, 4);

				// handCount is made negative again, so the shared count update below moves keys
				// into left and out of right. Example: left 3 and right 8 give count 6 and
				// handCount -2, leaving left 5 and right 6.
				handCount = -handCount;

			}

			// finished common arrangement
			left.setCount(left.keyCount - handCount);
			left.contentChanged = true;
			left.markChanged();
			// finally set up right count
			right.setCount(right.keyCount + handCount);
			right.contentChanged = true;
			right.markChanged();

			// the separating key in me has changed
			contentChanged = true;
			markChanged();
		}
	}

	private static int slotOffset(byte[] buf, int index) {
		return NumberBytes.readInt(buf,
		                          2 + (index << 1),
		                          2);
	}

	@Override
	public int getSlot(int index) {
		// content starts after the count, so the offset table begins at content[0]. slotOffset
		// reads the same table from a full page buffer.
		return NumberBytes.readInt(content, index << 1,
		                          2);
	}

	@Override
	public int compareKey(byte[] origin, int pos, byte[] target) {
		return owner.compare(
		        origin, pos, target);
	}

	private int getChildPage(int slot) {
		return NumberBytes.readInt(content, slot - head.length,
		                          4);
	}

	private int getRecordNumber(int slot) {
		return NumberBytes.readInt(content,
		                          slot - head.length +
		                          4, 4);
	}

	private boolean isInternal() {
		// A node counts as internal when its first entry has a child page. Other entries may still
		// have zero pointers, which insertKey fills with a fresh page.
		return getChildPage(getSlot(0)) != ZERO_SLOT;
	}

	@Override
	protected boolean insertKey(byte[] key, long rec)
	        throws SQLException {

		if (isInternal()) {
			// OK, Find a place to insert the key
			// we need a ascend/desend index

			int index;
			boolean insert = false;
			if (owner.isUnique()) {
				index = owner.descending[0] ?
				        ByteUtil.uniqueInsertPosDescending(content, 8 - head.length, keyCount,
				                      this, key) :
				        ByteUtil.uniqueInsertPosAscending(content, 8 - head.length,
				                       keyCount, this, key);
			}
			else { // keys may repeat
				index = owner.descending[0] ?
				        ByteUtil.insertPosDescending(content, 8 - head.length, keyCount,
				                          this, key) :
				        ByteUtil.insertPosAscending(content, 8 - head.length,
				                                keyCount, this, key);
			}

			if (!owner.isUnique()) {
				insert = true;
			}
			// when a key is not found, a negative number is returned:
			if (index < 0) {
				index = -1 - index;
				insert = true;
			}

			// Only a unique index rejects a key it already holds.
			if (!insert && owner.isUnique()) {
				throw Errors.create("Failed to insert a duplicate key of Record " + rec,
				          143360);
			}
			// now the slot point to my child index node

			long pos = getChildPage(getSlot(index));
			// Keys are added only at leaves, so an internal entry without a child first gets a
			// newly allocated, formatted empty page.
			if (pos == ZERO_SLOT) {
				// create it first
				pos = owner.allocatePage();
				byte[] nullpage = new byte[PAGE_SIZE];
				writeOffsets(nullpage, ( (DbfIndexFile) owner).maxEntries,
				             ( (DbfIndexFile) owner).entrySize);
				owner.pages().writePage(pos, nullpage);
				NumberBytes.writeLong(pos, content, getSlot(index) - head.length, 4);
				contentChanged = true;
				markChanged();
			}

			DbfIndexNode next = loadChild(this, pos, index);
			// Insert it into next
			return next.insertKey(key, rec);
		}
		else { // a leaf node, insert it right now.
			// set the insert position at index.
			int index;
			boolean insert = false;
			if (owner.isUnique()) {
				index = owner.descending[0] ?
				        ByteUtil.uniqueInsertPosDescending(content, 8 - head.length, keyCount,
				                      this, key) :
				        ByteUtil.uniqueInsertPosAscending(content, 8 - head.length,
				                       keyCount, this, key);
			}
			else { // keys may repeat
				index = owner.descending[0] ?
				        ByteUtil.insertPosDescending(content, 8 - head.length, keyCount,
				                          this, key) :
				        ByteUtil.insertPosAscending(content, 8 - head.length,
				                                keyCount, this, key);
			}

			if (!owner.isUnique()) {
				insert = true;
			}
			// when a key is not found, a negative number is returned:
			if (index < 0) {
				index = -1 - index;
				insert = true;
			}

			if (!insert && owner.isUnique()) {
				throw Errors.create("Failed to insert a duplicate key of Record " + rec,
				          143360);
			}

			// perform the insert action
			insertAt(index, key, rec);
			return true;
		}
	}

	private void insertAt(int index, byte[] key, long rec)
	        throws SQLException {

		int slotSize = ( (DbfIndexFile) owner).entrySize;
		int count = ( (DbfIndexFile) owner).maxEntries;

		// There is room while keyCount is below maxEntries, since the table has maxEntries + 1
		// slots.
		if (count > keyCount) {
			// move pointers for cells
			ByteUtil.copy(content, getSlot(keyCount) - head.length,
			                     content, getSlot(keyCount + 1) - head.length, 4);
			// Entries shift from the top down so none is overwritten before it is copied. The
			// right most pointer was moved first for the same reason.
			for (int i = keyCount - 1; i >= index; i--) {
				ByteUtil.copy(content, getSlot(i) - head.length,
				                     content, getSlot(i + 1) - head.length, slotSize);
			}

			// fill indexed slot
			int slot = getSlot(index);
			// A new entry carries a zero child pointer.
			NumberBytes.writeInt(0, content, slot - head.length, 4);
			//index[4..7]
			NumberBytes.writeLong(rec, content, slot - head.length + 4,
				             4);
			ByteUtil.copyInto(key, content, slot - head.length + 8);
			// increase count
			setCount(keyCount + 1);
			contentChanged = true;
			markChanged();
		}
		else {
			splitAndInsert(index, key, rec);
		}
	}

	private void splitAndInsert(int index, byte[] key, long rec)
	        throws SQLException {

		int child2Offset;
		IndexFile dbf = owner;
		int slotSize = ((DbfIndexFile) dbf).entrySize;
		int count = ((DbfIndexFile) dbf).maxEntries;

		// Splits a full node (keyCount == maxEntries) with h = maxEntries / 2. This node keeps the
		// lower h entries and tmpBuf becomes a new page with the upper entries. One middle entry
		// moves up, and its child pointer is later set to this page.
		byte[] tmpBuf = new byte[PAGE_SIZE];
		writeOffsets(tmpBuf, count, slotSize);

		byte[] node2;
		int diff;
		// Here index <= h, so the new entry belongs in the lower half or is itself the middle
		// entry.
		if (index <= count / 2) {
			// first copy the upper half
			for (int i = 0; i < count / 2; i++) {
				ByteUtil.copy(content, getSlot(count / 2 + i) -
				                     head.length, tmpBuf, slotOffset(tmpBuf, i), slotSize);
			}

			if (index == count / 2) {
				// the new cell becomes the middle entry
				node2 = new byte[slotSize];

				NumberBytes.writeLong(rec, node2, 4, 4);
				ByteUtil.copyPrefix(key, node2, 8,
				                     key.length);

				setCount(count / 2);
				contentChanged = true;
				markChanged();
			}
			else {
				// my last remaining cell becomes the middle entry
				child2Offset = getSlot(count / 2 - 1);
				node2 = ByteUtil.slice(content,
			            child2Offset - head.length,
			            slotSize);
				// the count is written again by the insert
				keyCount = count / 2 - 1;

				// With the count cut to h - 1, the insert takes the room branch and brings the
				// count back to h.
				insertAt(index, key, rec);
			}

		}
		else {
			// first take the middle entry
			child2Offset = getSlot(count / 2);
			node2 = ByteUtil.slice(content,
		            child2Offset - head.length,
		            slotSize);

			// then copy the cells in front of the new one
			diff = index - (count / 2 + 1);
			// diff is how many old entries precede the new one in the upper half. Example:
			// maxEntries 10 and index 7 send entry 5 up, and tmpBuf gets entry 6, the new one,
			// then 7, 8 and 9.
			if (diff > 0) {
				for (int i = 0; i < diff; i++) {
					ByteUtil.copy(content, getSlot(count / 2 + 1 + i) -
					                     head.length, tmpBuf, slotOffset(tmpBuf, i), slotSize);
				}
			}

			// then insert into index offset
			int slot = slotOffset(tmpBuf, diff);
			// index[0..3] for child index node
			NumberBytes.writeInt(0, tmpBuf, slot, 4);
			//index[4..7]
			NumberBytes.writeLong(rec, tmpBuf, slot + 4, 4);
			// key from index[8]
			ByteUtil.copyInto(key, tmpBuf, slot + 8);

			for (int i = 0; i < count / 2 - 1 - diff; i++) {
				ByteUtil.copy(content, getSlot(count / 2 + 1 + diff + i) -
				                     head.length, tmpBuf,
				                     slotOffset(tmpBuf, diff + 1 + i), slotSize);
			}

			setCount(count / 2);
			contentChanged = true;
			markChanged();
		}

		// modify tmp buffer populated count
		writeCount(tmpBuf, count / 2);
		// write page child1
		long child1 = dbf.allocatePage();
		dbf.pages().writePage(child1, tmpBuf);

		// The root keeps its page position. Its lower half is written to a new page, and it is
		// rewritten to hold only the middle entry, pointing left to that page and right to child1.
		if (parent == null) {
			// I am the root: my cells move to a new page and I keep the middle entry only
			long root = dbf.allocatePage();
			dbf.pages().writeParts(root, head, content);
			NumberBytes.writeLong(root, node2, ZERO_SLOT, 4);
			// the middle entry becomes my only key
			child2Offset = getSlot(0);
			ByteUtil.copyPrefix(node2, content, child2Offset - head.length, slotSize);
			setCount(1);
			// my right most pointer goes to child1
			child2Offset = getSlot(keyCount);
			NumberBytes.writeLong(child1, content, child2Offset - head.length,
				             4);
			contentChanged = true;
			markChanged();
		}
		else {
			// if I am not a root, I had a pointer to this node in my parent node.
			int parentIndex = findChildIndex();
			// The parent pointer that reached this page now reaches the upper half, and the middle
			// entry, pointing to this page, is inserted before it. That insert may split the
			// parent in turn.
			NumberBytes.writeLong(child1, parent.content, ( (DbfIndexNode) parent).getSlot(parentIndex) -
					head.length, 4);
			NumberBytes.writeLong(position, node2, ZERO_SLOT, 4);
			( (DbfIndexNode) parent).insertChildAt(parentIndex, node2);
		}
		return;
	}

	/**
	 * Works like insertAt, but keys is a whole entry from a split child, child pointer included.
	 */
	private void insertChildAt(int index, byte[] keys)
	        throws SQLException {

		int slot;

		int slotSize = ( (DbfIndexFile) owner).entrySize;
		int count = ( (DbfIndexFile) owner).maxEntries; 

		if (count > keyCount) {
			// move pointers for cells
			ByteUtil.copy(content, getSlot(keyCount) - head.length,
			                     content, getSlot(keyCount + 1) - head.length, 4);
			for (int i = keyCount - 1; i >= index; i--) {
				ByteUtil.copy(content, getSlot(i) - head.length,
				                     content, getSlot(i + 1) - head.length, slotSize);
			}

			// write page
			slot = getSlot(index);
			ByteUtil.copyInto(keys, content, slot - head.length);
			setCount(keyCount + 1);
			contentChanged = true;
			markChanged();
		}
		else {
			splitAndInsertChild(index, keys);
		}
	}

	private void splitAndInsertChild(int index, byte[] keys)
	        throws SQLException {

		int diff;

		int slotSize = ( (DbfIndexFile) owner).entrySize;
		int count = ( (DbfIndexFile) owner).maxEntries;

		byte[] node2;
		byte[] tmpBuf = new byte[PAGE_SIZE];
		writeOffsets(tmpBuf, count, slotSize);
		if (index <= count / 2) {
			// first copy the upper half
			for (int i = 0; i < count / 2; i++) {
				ByteUtil.copy(content, getSlot(count / 2 + i) -
				                     head.length, tmpBuf, slotOffset(tmpBuf, i), slotSize);
			}
			// copy right most child pointer
			ByteUtil.copy(content,
			                     getSlot(count) - head.length,
			                     tmpBuf,
			                     slotOffset(tmpBuf, count / 2),
			                     4);
			if (index == count / 2) {
				// the new entry becomes the middle entry, its child pointer stays with me
				ByteUtil.copy(keys, ZERO_SLOT, content,
				                     getSlot(count / 2) - head.length,
				                     4);
				node2 = keys;

				setCount(count / 2);
				contentChanged = true;
				markChanged();
			}
			else {
				// my last remaining entry becomes the middle entry
				int slot = getSlot(count / 2 - 1);
				node2 = ByteUtil.slice(content, slot - head.length,
		            slotSize);
				// the count is written again by the insert
				keyCount = count / 2 - 1;
				insertChildAt(index, keys);
			}

		}
		else {
			// first take the middle entry
			int nSlot = getSlot(count / 2);
			// The middle entry's child pointer stays in this node's slot h, where it becomes the
			// right most pointer once the count is h.
			node2 = ByteUtil.slice(content,
		            nSlot - head.length,
		            slotSize);

			diff = index - (count / 2 + 1);
			if (diff > 0) {
				for (int i = 0; i < diff; i++) {
					ByteUtil.copy(content, getSlot(count / 2 + 1 + i) -
					                     head.length, tmpBuf, slotOffset(tmpBuf, i), slotSize);
				}
			}

			// insert my index into tmp
			ByteUtil.copyPrefix(keys, tmpBuf, slotOffset(tmpBuf, diff),
			                     slotSize);

			for (int i = 0; i < count / 2 - 1 - diff; i++) {
				ByteUtil.copy(content, getSlot(count / 2 + 1 + diff + i) -
				                     head.length, tmpBuf,
				                     slotOffset(tmpBuf, diff + 1 + i), slotSize);
			}

			// copy right most child pointer
			ByteUtil.copy(content,
			                     getSlot(count) - head.length,
			                     tmpBuf,
			                     slotOffset(tmpBuf, count / 2),
			                     4);

			setCount(count / 2);
			contentChanged = true;
			markChanged();
		}

		// modify tmp buffer populated count
		writeCount(tmpBuf, count / 2);
		// write page child1
		long child1 = owner.allocatePage();
		owner.pages().writePage(child1, tmpBuf);

		if (parent == null) {
			// I am the root: my cells move to a new page and I keep the middle entry only
			long child2 = owner.allocatePage();
			owner.pages().writeParts(child2, head, content);
			NumberBytes.writeLong(child2, node2, ZERO_SLOT, 4);
			// the middle entry becomes my only key
			int nSlot = getSlot(0);
			ByteUtil.copyPrefix(node2, content, nSlot - head.length, slotSize);
			setCount(1);
			// my right most pointer goes to child1
			nSlot = getSlot(keyCount);
			NumberBytes.writeLong(child1, content, nSlot - head.length,
				             4);
			contentChanged = true;
			markChanged();
		}
		else {

			int index1 = findChildIndex();
			NumberBytes.writeLong(child1, parent.content, ( (DbfIndexNode) parent).getSlot(index1) -
				             head.length, 4);
			NumberBytes.writeLong(position, node2, ZERO_SLOT, 4);
			( (DbfIndexNode) parent).insertChildAt(index1, node2);
		}
		return;
	}

}
