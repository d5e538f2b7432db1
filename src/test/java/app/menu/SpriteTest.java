package app.menu;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Sprite sequences as game B's sprite file lays them out. */
public class SpriteTest {

	/** A kind 0 sequence sets the velocity of each step in turn; its steps are four shorts. */
	@Test
	public void kindZeroStepsPlayInTurn() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeShort(0);
		o.writeShort(0);
		o.writeLong(0);
		o.writeShort(1); // one variant without parts
		o.writeShort(0);
		o.write(new byte[] { 0, -8, -8, 8, 9 });
		o.writeShort(1); // one sequence: two steps, kind 0, repeats without end
		o.writeShort(2);
		o.writeByte(0);
		o.writeByte(0);
		o.writeByte(0);
		for (int dx = 1; dx <= 2; dx++) { // duration 1, dx, dy, variant slot
			o.writeShort(1);
			o.writeShort(dx);
			o.writeShort(0);
			o.writeShort(0);
		}
		Sprite s = new Sprite();
		s.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		s.visible = true;
		s.setFrame(0, false);
		int[] velX = { 1, 2, 1, 2 };
		for (int i = 0; i < velX.length; i++) {
			s.update();
			assertEquals(velX[i], s.velX);
		}
	}
}
