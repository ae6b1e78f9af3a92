/*
 * Builds a name tree over the entries of a packed archive so that children, single entries and
 * whole subtrees can be looked up by path. Entries are collected with add, then composeTree must
 * run once before getChilds, get or getEntries. It adds any missing parent directory entries and
 * sorts the list by name. It then links the entries through two parallel index arrays: firstChild
 * points to a directory's first entry and broder to the next entry at the same level. Names are
 * byte arrays in which a directory name ends with '/'.
 */
package os.tools.fileroottypes.filerootpacked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import os.tools.fileroottypes.FilerootPacked.MyEntry;
import os.tools.fileroottypes.FilerootPacked.MyEntry.EntryGenerator;
import os.tools.fileroottypes.FilerootPackedRootFileInterface;

@SuppressWarnings("unchecked")
public class MyEntryMapper {
	/**
	 * Taken from the first entry added; it reads names from the compact objects and turns them
	 * back into MyEntry instances.
	 */
	EntryGenerator generator;
	/**
	 * Compact objects in add order until composeTree sorts them; after that, positions in this
	 * list are the indices stored in firstChild and broder.
	 */
	private ArrayList dataR = new ArrayList();
	public MyEntryMapper() {
		
	}

	/**
	 * broder[i] is the index of the next entry sharing i's parent and firstChild[i] the index of
	 * i's first child; -1 means none, and both arrays exist only after composeTree.
	 */
	int []broder;
	int []firstChild;
	/**
	 * Only the first entry sets the generator, so all entries are expected to share it.
	 */
	public void add(MyEntry entry) {
		if (generator == null)
			this.generator = entry.getEntryGenerator();
		Object e = entry.getCompactObject();
		dataR.add(e);
	}
	
	/**
	 * Must run after every add, since it sizes the link arrays from the list as it stands.
	 */
	public void composeTree(FilerootPackedRootFileInterface filerootPacked) {

		//comprobamos que no están las entradas dir
		final Set checkDirs = new TreeSet(new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				byte[] o1 = (byte[])arg0, o2 = (byte[])arg1;
				int length = (o1.length < o2.length)? o1.length:o2.length;
				for (int i =0, j = 0; i < length; i++, j++) {
					int diff = ((int)o1[i]) - (int)o2[j];
					if (diff != 0)
						return diff;
				}
				int diff = o1.length - o2.length;
				return diff;
			}
		});

		
		// First pass records every directory entry already present.
		for (int i =  0; i < dataR.size(); i++) {
			byte[] nombre = generator.getQuickName(dataR.get(i));
			if (nombre[nombre.length - 1] == '/')
				checkDirs.add(nombre);
		}
		
		//comprobamos todos los elementos, si no existe nos lo generamos. si es directorio..
		for (int i =  0; i < dataR.size(); i++) {
			byte[] nombre = generator.getQuickName(dataR.get(i));
			boolean isDir = nombre[nombre.length - 1] == '/';
			int pos;
			// Finds the last '/' before the name's own trailing one: for "a/b/" the scan starts at
			// index 2 and stops at 1, giving parent "a/"; for "a/b/c" it gives "a/b/"; a name with
			// no '/' leaves pos at -1 and needs no parent.
			for (pos = nombre.length - (isDir?2:1); pos >= 0 && nombre[pos] != '/';) pos--;
			if (pos > 0) {
				byte[] nuevoRef = new byte[pos+1];
				System.arraycopy(nombre, 0, nuevoRef, 0, pos + 1);
				if (!checkDirs.contains(nuevoRef)) {
					Object nuevoEntry = filerootPacked.getNewDirEntry(new String(nuevoRef)).getCompactObject();
					dataR.add(nuevoEntry);
					checkDirs.add(nuevoRef);
				}
			}
		}

		// createTree relies on this ordering, in which each directory is directly followed by all
		// entries under it.
		dataR.trimToSize();
		Collections.sort(dataR, (new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				return generator.compareNames(o1, o2);
			}
			
		}));
		
		// Every link starts at -1 so that createTree can detect a link being set twice.
		firstChild = new int[dataR.size()];
		broder = new int[dataR.size()];
		for (int i =0 ;i < broder.length;i++) {
			firstChild[i] = -1;
			broder[i] = -1;
		}
		
		// The empty parent name matches every entry, so top-level entries are chained by broder
		// starting at index 0, and no slot holds a firstChild for them.
		createTree(0, -1, new byte[0]);
		
		
	}

	/**
	 * For "/" the walk starts at index 0, the head of the top-level chain; otherwise it starts at
	 * the first child of the entry named by the path, which must match the stored bytes, including
	 * the trailing '/' for a directory. Gives an empty list when nothing is found.
	 */
	public ArrayList getChilds(String absolutePath) {
		// An archive without entries has no index 0 to start from.
		int myId=dataR.isEmpty()?-1:0;
		if (!absolutePath.equals("/"))
			myId = searchFirstChild(0, absolutePath.getBytes());
		
		ArrayList childs = new ArrayList();
		if (myId >= 0) {
			do {
				MyEntry entry = generator.getNewEntry(dataR.get(myId));
				childs.add(entry);
				myId = broder[myId];
			} while (myId >= 0);
		}
		
		return childs;
	}
	/**
	 * Same ordering as the TreeSet comparator: signed bytes first, then length as the tie-breaker.
	 */
	private int compareBytes(byte[] a1, byte[] a2) {
		int result = 0;
		int length = (a1.length < a2.length)?a1.length:a2.length;
		for (int i=0,j=0; i<length;i++,j++) {
			result = ((int)a1[i]) - (int)a2[j];
			if (result != 0)
				break;
		}
		if (result == 0)
			result = a1.length - a2.length;
		return result;
		
 	}
	/**
	 * Devuelve el indice o el punto en el hijo en que deberia estar
	 * @return -1 si no se encuentra/no puede estar.
	 */
	private int getIndex(int idx, byte[] nombre2) {
		// Walks one sibling chain recursively. When the current name is a prefix of the target and
		// is a directory, it descends into firstChild; otherwise it moves to broder. For target
		// "a/b/c", the walk descends at "a/", passes "a/x" and matches "a/b/c". It returns -1 when
		// a chain runs out, and each step adds one level of recursion.
		if (idx < 0 || idx >= dataR.size())
			idx = -1;
		else {
			//comparamos el nombre2
			byte [] nombre1 = generator.getQuickName(dataR.get(idx));
			int result = compareBytes(nombre1, nombre2);
			if (result != 0) {
				//buscamos a partir de este indice.
				if (nombre1.length <= nombre2.length) {
					//debe estar metido en este arbol(tal vez)
					int j;
					// Counts how many leading bytes the current name shares with the target; a
					// full match means the current name is a prefix.
					for (j = 0; j < nombre1.length; j++) {
						if (nombre2[j] != nombre1[j])
							break;
					}
					if (j == nombre1.length && nombre1[nombre1.length - 1] == '/')
						idx = getIndex(firstChild[idx], nombre2);
					else
						idx = getIndex(broder[idx], nombre2);
				} else
					idx = getIndex(broder[idx], nombre2);
			}
		}
		return idx;
	}

	/**
	 * Gives -1 when the path is not found or the entry has no children.
	 */
	private int searchFirstChild(int idx, byte[] bytes) {
		int id = this.getIndex(idx, bytes);
		if (id >= 0)
			id = firstChild[id];
		return id;
	}

	/**
	 * Returns a new MyEntry for an exact name match, or null.
	 */
	public MyEntry get(String absolutePath) {
		int idx = getIndex(0, absolutePath.getBytes());
		return (idx < 0)?null:generator.getNewEntry(dataR.get(idx));
	}
	
	/**
	 * Links the run of consecutive entries starting at idxInicial whose names begin with
	 * parentName. The first of them becomes myFather's firstChild and each later one the broder of
	 * the previous one. A directory recurses on the entries that follow it, and it returns the
	 * first index past its subtree. For "a/","a/x","b": "a/" recurses, and firstChild[0]=1 and the
	 * recursion returns 2, so broder[0]=2.
	 */
	private int createTree(int idxInicial, int myFather, byte[] parentName) {
		
		int aux = -1;
		int i = idxInicial;
		for (; i < broder.length;) {
			Object e = dataR.get(i);
			// A null compact object ends the run like a name outside the parent.
			if (e == null)
				break;
			byte[] quickName = generator.getQuickName(e);
			if (parentName.length > quickName.length)
				break;
			int i3;
			for (i3=0; i3 < parentName.length; i3++) {
				if (quickName[i3] != parentName[i3])
					break;
			}
			if (i3 != parentName.length)
				break;
			
			
			
			
			boolean isDir = quickName[quickName.length - 1] == '/';
			
			// aux holds the previous entry at this level, or -1 while none has been linked yet.
			if (aux < 0) {
				//soy el primer hijo/primero padre
				if (myFather >= 0) {
					if (firstChild[myFather] != -1)
						throw new RuntimeException("Unexpected ");
					firstChild[myFather] = idxInicial;
				}
			} else {
				if (broder[aux] != -1)
					throw new RuntimeException("Unexpected");
				broder[aux] = i;
			}
			
			// After the recursion, i already points past all of the directory's descendants, while
			// aux stays on the directory itself so the next entry becomes its sibling.
			if (isDir) {
				int myFather_ = i;
				i = createTree(i+1, myFather_, quickName);
				aux = myFather_;
			} else {
				aux = i;
				i++;
			}
	
		}
		return i;
	}
	
	/**
	 * Pre-order walk: each entry is added, then its whole subtree, then the walk moves to its next
	 * sibling.
	 */
	private void processHoja(int idx, ArrayList aux) {
		while (idx >= 0) {
			aux.add(dataR.get(idx));
			processHoja(firstChild[idx], aux);
			idx = broder[idx];
		}
	}
	/**
	 * Collects only the descendants of idx, not idx itself.
	 */
	private void processDir(int idx, ArrayList aux) {
		processHoja(firstChild[idx], aux);
	}

	/**
	 * The subtree is gathered eagerly here; the iterator only converts each compact object to a
	 * new MyEntry on next().
	 */
	public Iterable getEntries(String absolutePath) {
		ArrayList aux = new ArrayList();

		int idx = getIndex(0, absolutePath.getBytes());
		processDir(idx, aux);
		aux.trimToSize();
		
		
		return new Iterable() {

			@Override
			public Iterator iterator() {

				return new Iterator() {

					// Held per iterator, so each call to iterator() starts again from the first
					// entry.
					private int idx=0;

					@Override
					public boolean hasNext() {
						return idx < aux.size();
					}

					@Override
					public MyEntry next() {
						return generator.getNewEntry(aux.get(idx++));
					}

					@Override
					public void remove() {
						
						throw new UnsupportedOperationException();
					}
					
				};
			}
			
		};
	}

}
