/*
 * Checks Shape without any screen: parsing of the colon-separated "key:value" text, building the
 * answer string and splitting it with getStyle, and mapping image coordinates into a view. Every
 * test builds its shapes through the shape helper, which runs parse on a fresh Shape.
 */
package edu.telrorex.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShapeRulesTest {

	private static Shape shape(String data) {
		Shape shape = new Shape();
		shape.parse(data);
		return shape;
	}

	@Test
	public void parseReadsFeaturesPlaceAndTextButNoStates() {
		Shape shape = shape("id:7:type:100:features:65:x:10:y:20:w:80:h:40:text:Rome");
		assertEquals(7, shape.id);
		assertEquals("Rome", shape.dataSource);
		// features 65 is 64 + 1, so flags 1 and 64 are present and 2 is not; isFlagSet stays false
		// because parsing sets no state.
		assertTrue(shape.hasFlag(1) && shape.hasFlag(64) && !shape.hasFlag(2));
		assertFalse(shape.isFlagSet(1));
		// The position field holds the centre in image units: x 10 + 80/2 = 50, y 20 + 40/2 = 40.
		assertEquals(50, shape.position.x, 0);
		assertEquals(40, shape.position.y, 0);
		assertEquals("", shape("id:8:x:1:text:").dataSource);
	}

	@Test
	public void answerPartsRoundTripThroughGetStyleAndParseColor() {
		// features 2371 is 2048 + 256 + 64 + 2 + 1, the flags whose parts getStyle reads back
		// below.
		Shape shape = shape("id:1:features:2371:x:0:y:0:w:10:h:10:text:Sky");
		assertEquals("data:Sky", shape.getAnswer());
		shape.fillColor = 0xFF2196F3;
		shape.addFlag(4);
		shape.linkedShape = shape("id:4");
		shape.addFlag(1);
		shape.borderColor = 0xFFF44336;
		shape.addFlag(32);
		String answer = shape.getAnswer();
		assertFalse(answer.contains("#"));
		assertEquals(0xFF2196F3, ColorSelectorView.parseColor(Shape.getStyle(answer, 1).replace("fill:", "")));
		assertEquals("id:4", Shape.getStyle(answer, 2));
		assertEquals("data:Sky", Shape.getStyle(answer, 64));
		assertEquals("state:showborder", Shape.getStyle(answer, 256));
		assertEquals(0xFFF44336, ColorSelectorView.parseColor(Shape.getStyle(answer, 2048).replace("color:", "")));
		assertEquals("", Shape.getStyle(null, 64));
	}

	@Test
	public void placeScalesToTheFittedCentredImage() {
		Shape shape = shape("id:1:x:100:y:50:w:100:h:50");
		// The image is fitted by the smaller ratio, min(800/400, 1000/300) = 2, giving 800 by 600
		// with (1000 - 600)/2 = 200 above it; so x 100 maps to 200 and y 50 to 50×2 + 200 = 300.
		shape.setImageSize(new PointF(400, 300));
		shape.setViewSize(new PointF(800, 1000));
		assertEquals(200, shape.getPosition().x, 0.01);
		assertEquals(200 + 100, shape.getPosition().y, 0.01);
		assertEquals(200, shape.getSize().x, 0.01);
		assertTrue(shape.containsPoint(new PointF(210, 310)));
		// The top edge sits at 300, so y 290 lies above the shape while 310 is inside.
		assertFalse(shape.containsPoint(new PointF(210, 290)));
	}
}
