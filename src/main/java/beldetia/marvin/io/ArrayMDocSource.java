/*
 * Serves an in-memory array of documents through the document-source interface, with a cursor pos
 * moved forward by nextDoc and skipRecord and set directly by the seek methods. Each Molecule
 * input is replaced by the document that owns it, or wrapped in a new MDocument when it has none.
 */
package beldetia.marvin.io;

import beldetia.common.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.List;

public class ArrayMDocSource extends MDocSource {

	private MDocument[] docs;
	private int pos;

	/**
	 * The type of the first element decides how every element is cast. If it is neither type, all
	 * slots stay null; an empty list gives an empty source.
	 */
	public ArrayMDocSource(List src) {
		int len = src.size();
		docs = new MDocument[len];
		if (len > 0) {
			Object data = src.get(0);
			if (data instanceof MDocument) {
				for (int i = 0; i < len; ++i) {
					docs[i] = (MDocument)src.get(i);
				}
			}
			else if (data instanceof Molecule) {
				for (int i = 0; i < len; ++i) {
					Molecule m = (Molecule)src.get(i);
					MDocument doc = m.getDocument();
					if (doc == null) {
						doc = new MDocument(m);
					}
					docs[i] = doc;
				}
			}
		}
		pos = 0;
	}
	public ArrayMDocSource(MDocument[] docs) {
		// Copying into a new array means later changes to the caller's array do not reach this
		// source; the documents themselves are shared.
		this.docs = new MDocument[docs.length];
		System.arraycopy(docs, 0, this.docs, 0, docs.length);
		pos = 0;
	}
	public ArrayMDocSource(Molecule[] mols) {
		docs = new MDocument[mols.length];
		for (int i = 0; i < docs.length; ++i) {
			MDocument doc = mols[i].getDocument();
			if (doc == null) {
				doc = new MDocument(mols[i]);
			}
			docs[i] = doc;
		}
	}
	public MDocument nextDoc() {
		return (pos < docs.length ? docs[pos++] : null);
	}
	/**
	 * Returns whether a record is still left after the skip; at the end pos stays put.
	 */
	public boolean skipRecord() {
		if (pos < docs.length) {
			++pos;
		}
		return (pos < docs.length);
	}
	public boolean isRewindable() {
		return true;
	}
	/**
	 * No bounds check: a recordNo at or past the length makes nextDoc return null.
	 */
	public void seekRecord(int recordNo, MProgressMonitor mon) {
		pos = recordNo;
	}
	protected void seekVisitedRecord(int recordNo) {
		pos = recordNo;
	}
	public boolean isEndReached() {
		return true;
	}
	/**
	 * Equals the number of records handed out or skipped so far.
	 */
	public int getRecordCount() {
		return pos;
	}
	public int getRecordCountMax() {
		return docs.length;
	}
	public int estimateNumRecords() {
		return docs.length;
	}
}
