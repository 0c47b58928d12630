/*
 * Draws two soft-key label boxes along the bottom of a 132 by 176 screen. setLabels stores the
 * texts; paint then repaints each slot's background and, where a label exists, fills its box in
 * that side's colour and writes the text in black. A null label clears its slot once, and the
 * static dirty flag skips repeat clears until a label is drawn again.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SoftKeyBar {

	int leftColor = 0x000000;
	int rightColor = 0x000000;

	public static boolean leftDirty = true;
	public static boolean rightDirty = true;
	String leftText = null;
	String rightText = null;

	int leftTextX = 0;
	int leftX = 0;

	int rightTextX=0;
	int rightX=72;

	int baseY = 157;

	int boxWidth = 60;
	int boxHeight = 20;
	byte padding = 1;
	Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static boolean lightMode = true;

	SoftKeyBar() {

	}

	final void setLabels(StringBuffer newLeft, StringBuffer newRight) {

		if (newLeft != null) {
			this.leftText = newLeft.toString();
		} else {
			this.leftText = null;
		}
		if (newRight != null) {
			this.rightText = newRight.toString();
		} else {
			this.rightText = null;
		}

	}

	final void paint(Graphics g) {
		if (leftText != null) {
			paintSlot(g, (byte) 1);
			g.setClip(0, 0, 132, 176);
			leftTextX = leftX + 3;
			leftDirty = true;
			g.setColor(leftColor);
			g.setFont(font);
			g.fillRect(leftX, baseY - padding, boxWidth, boxHeight + padding);
			g.setColor(0x000000);
			g.drawString(leftText, leftTextX, baseY + 3, Graphics.TOP | Graphics.LEFT);

		} else if (leftDirty) {
			paintSlot(g, (byte) 1);
			clearLeft();
			leftDirty = false;
		}
		if (rightText != null) {
			paintSlot(g, (byte) 2);
			g.setClip(0, 0, 132, 176);
			// right-aligned against a 128 pixel margin
			rightTextX = 132 - font.stringWidth(rightText) - 3 - 1;
			
			rightDirty = true;
			g.setColor(rightColor);
			g.setFont(font);
			g.fillRect(rightX, baseY - padding, boxWidth, boxHeight + padding);
			g.setColor(0x000000);

			g.drawString(rightText, rightTextX, baseY + 3, Graphics.TOP | Graphics.LEFT);
		} else if (rightDirty) {
			paintSlot(g, (byte) 2);
			clearRight();
			rightDirty = false;
		}
	}

	final void paintSlot(Graphics g, byte slot) {
		g.setClip(0, 0, 132, 176);

		if (lightMode) {
			g.setColor(255, 255, 255);
		} else {
			// This dark-mode background is also the colour that clearLeft and clearRight give the
			// boxes.
			g.setColor(0x1F7A7);
		}
		if (slot == 1) {
			g.fillRect(leftX, baseY - padding, boxWidth + 1, boxHeight + padding + 1);
		}
		if (slot == 2) {
			g.fillRect(rightX, baseY - padding, boxWidth + 1, boxHeight + padding + 1);
		}
		// Fills the gap between the boxes: with the defaults it starts at x 60 and is 72 wide, so
		// it reaches the right edge at 132.
		g.fillRect(leftX + boxWidth, baseY - padding, rightX, boxHeight + padding + 1);
		
	}

	final void clearLeft() {
		
		leftColor = 0x1F7A7;

	}

	final void clearRight() {
		
		rightColor = 0x1F7A7;

	}

}
