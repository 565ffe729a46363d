/*
 * Drives AIDataSource through a subclass whose fetchData hands over prepared rows, then checks
 * cursor moves and how flat lists are cut into rows. The 2 passed to the superclass acts as the
 * field count per row here: four list items make two rows, while three make load() fail.
 */
package com.valtator.util.uds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class AIDataSourceTest {

	/** A caller's data source: fetchData fills the field that its data set type reads. */
	static class ListSource extends AIDataSource {
		private final Object data;

		ListSource(int dataSetType, Object data) {
			super(dataSetType, null, 2);
			this.data = data;
		}

		public boolean init(String[] args) {
			return true;
		}

		public boolean fetchData() {
			if (data instanceof String[][])
				dataSet = (String[][]) data;
			else if (data instanceof Vector)
				userVector = (Vector) data;
			else
				arrayList = (ArrayList) data;
			return true;
		}

		boolean load() {
			// && stops at the first step that returns false, so load() is false as soon as
			// makeDataSet rejects the data.
			return init(null) && fetchData() && makeDataSet();
		}
	}

	@Test
	void readsRowsThroughTheCursor() {
		ListSource ds = new ListSource(AIDataSource.DT_STR_ARR, new String[][] { { "a", "b" }, { "c", "d" } });
		assertTrue(ds.load());
		// Before the first next() the cursor is on no row, so getField gives null and previous()
		// fails; getField(3) is past the two fields and also null.
		assertNull(ds.getField(1));
		assertFalse(ds.previous());
		assertTrue(ds.next());
		assertEquals("a b null", ds.getField(1) + " " + ds.getField(2) + " " + ds.getField(3));
		assertTrue(ds.next());
		assertFalse(ds.next());
		assertTrue(ds.isAfterLast());
		assertTrue(ds.previous());
		assertEquals("c", ds.getField(1));
		assertTrue(ds.first());
		assertEquals("a", ds.getField(1));
		assertTrue(ds.last());
		assertEquals("d", ds.getField(2));
		// Rows are numbered from 1; absolute past the end leaves the cursor after the last row,
		// from where previous() returns to row 2.
		assertFalse(ds.absolute(3));
		assertNull(ds.getField(1));
		assertFalse(ds.absolute(4));
		assertTrue(ds.previous());
		assertEquals("c", ds.getField(1));
		assertTrue(ds.absolute(1));
		assertEquals("b", ds.getField(2));
	}

	@Test
	void buildsRowsFromFlatLists() {
		ListSource vector = new ListSource(AIDataSource.DT_VECTOR, new Vector(Arrays.asList("a", "b", "c", "d")));
		assertTrue(vector.load() && vector.last());
		assertEquals("c d", vector.getField(1) + " " + vector.getField(2));
		ListSource list = new ListSource(AIDataSource.DT_ARR_LIST, new ArrayList(Arrays.asList("a", "b")));
		assertTrue(list.load() && list.last());
		assertEquals("a b", list.getField(1) + " " + list.getField(2));

		assertFalse(new ListSource(AIDataSource.DT_VECTOR, new Vector(Arrays.asList("a", "b", "c"))).load());
		// An unknown type 9 makes load() fail.
		assertFalse(new ListSource(9, new Vector()).load());
	}
}
