package com.lanvitor.jabber.ui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The <code>SplashCanvas</code> class is a custom canvas subclass that
 * draws the splash screen.
 */
public class SplashCanvas extends Canvas {

    public static final String PRESENTS_TEXT = "Example Labs presents:";
    public static final String PRODUCT_NAME = "Mercury IM b3.0";
    public static final String COPYRIGHT_TEXT = "Copyright 2001 ";
    public static final String CORP_TEXT = "Example Labs Inc. ";
    public static final String RIGHTS_TEXT = "All rights reserved.";

    private Image logo = null;

    /**
     * Sets up the image resource. Loads the logo from the
     * midlet jar file.
     * 
     * @throws IOException - if image's not found in jar.
     */
    public SplashCanvas() throws IOException {
	// Throws IOException when the image is missing from the jar.
	this.logo = Image.createImage("/res/logo.png");
    }

    /**
     * Displays the splash text.
     */
    public void paint(Graphics g) {
	int width = this.getWidth();
	int height = this.getHeight();
	// paint bg white
	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, width, height);
	// setup fonts for output
	Font bodyFont = Font.getDefaultFont();
	Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
		Font.SIZE_LARGE);
	Font footFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
		Font.SIZE_SMALL);
	// calculate the width for each part of text.
	int presentsWidth = bodyFont.stringWidth(PRESENTS_TEXT);
	int titleWidth = titleFont.stringWidth(PRODUCT_NAME);

	int copyrightWidth = footFont.stringWidth(COPYRIGHT_TEXT);
	int corpWidth = footFont.stringWidth(CORP_TEXT);
	int rightsWidth = footFont.stringWidth(RIGHTS_TEXT);

	// calculate y offsets based off of parent
	int presentsY = 5;
	// Lines are stacked from y=5: presents text, then logo, title and three footer lines.
	int logoY = presentsY + bodyFont.getHeight();
	// The title sits 2 pixels below the logo.
	int titleY = logoY + logo.getHeight() + 2;
	// The first footer line is offset by the title font height because it follows the title.
	int copyrightY = titleY + titleFont.getHeight();
	int corpY = copyrightY + footFont.getHeight();
	int rightsY = corpY + footFont.getHeight();

	// set the drawing color now
	g.setColor(0);
	// start drawing the text
	g.setFont(bodyFont);
	// Each item is centred by (width - itemWidth) / 2, e.g. x=38 for a 100-pixel string on a
	// 176-pixel screen.
	g.drawString(PRESENTS_TEXT, (width - presentsWidth) / 2, presentsY,
		Graphics.TOP | Graphics.LEFT);
	// draw the logo
	g.drawImage(this.logo, (width - logo.getWidth()) / 2, logoY,
		Graphics.TOP | Graphics.LEFT);
	// draw title
	g.setFont(titleFont);
	g.drawString(PRODUCT_NAME, (width - titleWidth) / 2, titleY,
		Graphics.TOP | Graphics.LEFT);
	// draw the footer text
	g.setFont(footFont);
	g.drawString(COPYRIGHT_TEXT, (width - copyrightWidth) / 2, copyrightY, Graphics.TOP
		| Graphics.LEFT);
	// draw the footer text
	g.drawString(CORP_TEXT, (width - corpWidth) / 2, corpY, Graphics.TOP
		| Graphics.LEFT);
	// draw the footer text
	g.drawString(RIGHTS_TEXT, (width - rightsWidth) / 2, rightsY, Graphics.TOP
		| Graphics.LEFT);
    }
}
