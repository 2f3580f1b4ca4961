/*
 * Checks the geometry types in three areas: extents as bounding boxes, point-in-ring and
 * point-in-polygon tests, and the byte round trip through save and read. points turns a flat x, y
 * list into OPoint objects. saved writes a shape three bytes into a buffer sized exactly for it,
 * so every read starts at index 3 and must return the end offset.
 */
package cn.o.android.map.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

	static OPoint[] points(float... xy) {
		// Integer division drops an odd trailing value.
		OPoint[] pts = new OPoint[xy.length / 2];
		for (int i = 0; i < pts.length; i++)
			pts[i] = new OPoint(xy[2 * i], xy[2 * i + 1]);
		return pts;
	}

	static void assertExtent(IGeometry geo, float xmin, float ymin, float xmax, float ymax) {
		Envelope e = geo.getExtent();
		assertArrayEquals(new float[] { xmin, ymin, xmax, ymax },
				new float[] { e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax() }, 0);
	}

	@Test
	public void extentsBoundEveryPoint() {
		assertExtent(new OPoint(3, 4), 3, 4, 3, 4);
		OPath path = new OPath();
		path.addPoints(points(5, 1, -2, 7, 4, -3));
		assertExtent(path, -2, -3, 5, 7);
		OPolyline line = new OPolyline(path);
		// The extent now covers the path's points and the two added ones: x from -2 to 11, y from
		// -3 to 20.
		line.addPoints(points(10, 0, 11, 20));
		assertExtent(line, -2, -3, 11, 20);
		Ring ring = new Ring();
		ring.addPoints(points(0, 0, 8, 0, 8, 6));
		assertExtent(ring, 0, 0, 8, 6);
		ring.addPoint(new OPoint(-1, 9)); // a new point drops the cached extent
		assertExtent(ring, -1, 0, 8, 9);
		OPolygon polygon = new OPolygon(ring);
		polygon.addPoints(points(20, -5, 21, -4, 20, -4));
		assertExtent(polygon, -1, -5, 21, 9);
		path.removePoint(1); // so does a removal
		// Removing index 1, the point (-2, 7), leaves (5, 1) and (4, -3), so the box shrinks to x
		// 4 to 5 and y -3 to 1.
		assertExtent(path, 4, -3, 5, 1);
	}

	@Test
	public void pointInRingInsideOutsideOnAnEdgeAndLevelWithAVertex() {
		// a square with a notch cut down into its top edge to (5, 5)
		Ring notched = new Ring();
		// The vertices go round the square but dip to (5, 5) between (10, 10) and (0, 10), which
		// cuts a V-shaped notch.
		notched.addPoints(points(0, 0, 10, 0, 10, 10, 5, 5, 0, 10));
		notched.makeClose();
		assertTrue(notched.isClosed());
		assertTrue(notched.InRing(new OPoint(2, 2)));
		assertTrue(notched.InRing(new OPoint(8, 5))); // level with the notch's vertex, which only touches
		// (5, 8) lies above the notch's bottom and between its two slanting edges, so it is
		// outside the shape.
		assertFalse(notched.InRing(new OPoint(5, 8))); // in the notch
		assertFalse(notched.InRing(new OPoint(12, 5))); // outside the extent
		assertTrue(notched.InRing(new OPoint(10, 3))); // on an edge
		assertTrue(notched.InRing(new OPoint(5, 5))); // on the vertex
		Ring diamond = new Ring();
		diamond.addPoints(points(0, -10, 10, 0, 0, 10, -10, 0, 0, -10));
		assertTrue(diamond.InRing(new OPoint(5, 0))); // the ray passes through the vertex (-10, 0)
		assertFalse(diamond.InRing(new OPoint(8, 8)));

		OPolygon polygon = new OPolygon(notched);
		assertTrue(polygon.InPolygon(new OPoint(2, 2)));
		assertFalse(polygon.InPolygon(new OPoint(5, 8)));
		polygon.addRing(diamond); // only single-ring polygons are tested
		// (2, 2) lies inside both rings, and with the second ring added the polygon test now gives
		// false.
		assertFalse(polygon.InPolygon(new OPoint(2, 2)));
	}

	static byte[] saved(IGeometry geo) {
		// Three leading bytes check that save and read honour a start index other than zero.
		byte[] buffer = new byte[geo.getSerialLength() + 3];
		assertEquals(geo.getSerialLength() + 3, geo.save(buffer, 3));
		return buffer;
	}

	@Test
	public void savedShapesReadBackTheSameAndAWrongTagIsRefused() {
		OPoint point = new OPoint(1.5f, -2.25f), p = new OPoint();
		// 11 is the start index 3 plus the point's 8 serialized bytes.
		assertEquals(11, p.read(saved(point), 3));
		assertEquals(-2.25f, p.getY(), 0);

		Envelope env = new Envelope(1, 2, 3, 4), e = new Envelope(0, 0, 0, 0);
		// 20 is 3 plus the envelope's 17 serialized bytes.
		assertEquals(20, e.read(saved(env), 3));
		assertExtent(e, 1, 2, 3, 4);

		OPath path = new OPath(), pa = new OPath();
		path.addPoints(points(1, 2, 3, 4, 5, 6));
		assertEquals(path.getSerialLength() + 3, pa.read(saved(path), 3));
		assertEquals(5f, pa.getPoints()[2].getX(), 0);

		Ring ring = new Ring(), r = new Ring();
		ring.addPoints(points(0, 0, 4, 0, 4, 4, 0, 0));
		assertEquals(ring.getSerialLength() + 3, r.read(saved(ring), 3));
		assertEquals(4, r.getPointCount());

		OPolygon polygon = new OPolygon(ring), pg = new OPolygon();
		polygon.addPoints(points(9, 9, 8, 8, 9, 9));
		byte[] bytes = saved(polygon);
		// The polygon's addPoints call made a second ring, so two rings read back, and the extent
		// covers both: 0 to 9 in x and in y.
		assertEquals(bytes.length, pg.read(bytes, 3));
		assertEquals(2, pg.getRings().length);
		assertExtent(pg, 0, 0, 9, 9);
		// (2, 1) lies inside the first ring's triangle (0, 0), (4, 0), (4, 4), where y ≤ x.
		assertTrue(new OPolygon(pg.getRings()[0]).InPolygon(new OPoint(2, 1)));

		byte[] wrong = new byte[64];
		assertEquals(-1, new Envelope(0, 0, 0, 0).read(wrong, 0));
		assertEquals(-1, new OPath().read(wrong, 0));
		assertEquals(-1, new Ring().read(wrong, 0));
		// pg held two rings before this call; the failed read leaves it with none rather than
		// keeping them.
		assertEquals(-1, pg.read(wrong, 0));
		assertEquals(0, pg.getRings().length);
	}
}
