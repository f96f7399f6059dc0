/*
 * Draws a list row made of an optional icon, a label, optional wrapped text and an optional
 * trailing arrow. paint runs the background, icon, label, wrapped-text and trailing-icon steps in
 * that order, and they share a two-element position array as an x and y cursor. Each step draws at
 * the cursor and moves it. computeSize keeps two heights: a collapsed row, and a taller one that
 * includes the wrapped lines. The wrapped text is drawn only while the item has focus, and a
 * disabled item draws a greyscale icon and grey text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLabelItem extends BaseItem {
	protected Image icon;
	/**
	 * Greyscale copy of icon, built on the first disable and reused after that.
	 */
	private Image disabledIcon;
	/**
	 * Stays null until setText gets a non-null string.
	 */
	protected String[] wrappedLines;
	protected int style;
	protected boolean enabled;
	private boolean showTrailingIcon;
	
	public ImageLabelItem(String label, Image icon, ItemActionListener actionListener) {
		this(label, icon, (byte )0, null, actionListener);
	}
	
	public ImageLabelItem(String label, Image icon, String text, ItemActionListener actionListener) {
		this(label, icon, (byte )0, text, actionListener);
	}
	
	public ImageLabelItem(String label, Image icon, byte style, ItemActionListener actionListener) {
		this(label, icon, style, null, actionListener);
	}
	
	public ImageLabelItem(String label, Image icon, byte style, String text, ItemActionListener actionListener) {
		super(label, actionListener);

		this.label = label;
		this.icon = icon;
		this.style = style;
		this.enabled = true;

		// Runs after icon is assigned, because the wrap indent depends on the icon width.
		setText(text);	
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		
		if(!enabled && disabledIcon == null) {
			disabledIcon = ImageBank.toGreyscale(icon);
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setShowTrailingIcon(boolean showTrailingIcon) {
		this.showTrailingIcon = showTrailingIcon;
	}
	
	public void setIcon(Image icon) {
		this.icon = icon;
		invalidate();
	}
	
	public void setStyle(byte style) {
		this.style = style;
	}
	
	public void setText(String text) {
		// A null text keeps any lines that were wrapped earlier.
		if(text == null) {
			return;
		}
		
		// Left indent passed to wrapText: 2, plus the icon width and 2 more when there is an icon.
		// For example, a 16-pixel icon gives 20.
		int w = 2;
		
		if(icon != null) {
			w += icon.getWidth();
			w += 2;
		}
		
		wrappedLines = TextUtil.wrapText(text, Theme.textFont, w, MenuScreen2.screenWidth);		
		invalidate();
	}
	
	protected void computeSize() {
		
		// height is the collapsed row and contentHeight is the row with the wrapped text. With a
		// 16-pixel label font, height is 20, and two lines of a 14-pixel text font make
		// contentHeight 20 + 16 * 2 = 52. A 24-pixel icon needs 28, which raises height to 28 but
		// leaves 52 as it is.
		height = 2 + Theme.labelFont.getHeight() + 2;

		if(wrappedLines == null) {
			contentHeight = height;
		}
		else {
			contentHeight = height + (2 + Theme.textFont.getHeight()) * wrappedLines.length;
		}
		
		if(icon != null) {
			int imageHeight = 2 + icon.getHeight() + 2;
			
			if(imageHeight > height) {
				height = imageHeight;
			}
			
			if(imageHeight > contentHeight) {
				contentHeight = imageHeight;
			}
			
		}
	}

	protected void paintBackground(Graphics graphics, int width, int height, boolean hasFocus) {
		// The focus colour overrides the style tint. Styles other than 1 and 2 get white.
		if(hasFocus) {
			graphics.setColor(0xB2D6E8);
		}
		else {
			switch(style) {
				case 1:
					graphics.setColor(0xE2E6E9);
					break;
				case 2:
					graphics.setColor(0xFEF8C9);
					break;
				default:
					graphics.setColor(0xFFFFFF);
					break;
			}
		}
		
		graphics.fillRect(0, 0, GameScreen.screenWidth, height);
	}

	protected void paintIcon(Graphics graphics, int[] position, boolean hasFocus) {
		if(icon != null) {
			// Centres on this.height, the collapsed row, which is also the line the label is
			// centred on, whatever height paint was given.
			int imageY = height >> 1;
			
			if(!enabled && disabledIcon != null) {
				graphics.drawImage(disabledIcon, position[0], imageY, Graphics.VCENTER | Graphics.LEFT);	
			}
			else {
				graphics.drawImage(icon, position[0], imageY, Graphics.VCENTER | Graphics.LEFT);				
			}
			
			// Moves the x cursor past the icon plus a 4-pixel gap, where the label and wrapped
			// text start.
			position[0] += icon.getWidth() + 2 + 2;
		}
	}

	protected void paintLabel(Graphics graphics, int[] position, int width, int height, boolean hasFocus) {
		if(label != null) {
			
			if(!enabled) {
				graphics.setColor(0x555555);
			}
			else if(hasFocus) {
				graphics.setColor(Theme.selectedTextColor);
			}
			else {
				switch(style) {
					case 0:
						graphics.setColor(Theme.textColor);
						break;
					case 1:
						graphics.setColor(0);
						break;
					case 2:
						graphics.setColor(0);
						break;
				}
			}
			
			graphics.setFont(Theme.labelFont);

			// The label is centred in the collapsed row. The y cursor then drops one label line
			// plus 2, so the wrapped text starts below the label.
			int textY = (this.height >> 1) - (graphics.getFont().getHeight() >> 1);
			graphics.drawString(label, position[0], textY, Graphics.LEFT | Graphics.TOP);

			position[1] += graphics.getFont().getHeight() + 2;
		}
	}
	
	protected void paintWrappedText(Graphics graphics, int[] position, int width, int height, boolean hasFocus) {
		// Disabled items draw the wrapped text in the same grey as a disabled label.
		if(hasFocus && wrappedLines != null) {
			
			if(enabled) {
				if(hasFocus) {
					drawLines(graphics, position, width, height, Theme.textFont, wrappedLines, Theme.selectedTextColor, position[0]);
				}
				else {
					drawLines(graphics, position, width, height, Theme.textFont, wrappedLines, Theme.textColor, position[0]);
				}
			}
			else {
				drawLines(graphics, position, width, height, Theme.textFont, wrappedLines, 0x555555, position[0]);
			}
		}
	}

	protected void paintTrailingIcon(Graphics graphics, int[] position, int width, int height, boolean hasFocus) {
		// screen must be an OverlayScreen. When it scrolls, the trailing icon moves left of the
		// scrollbar.
		if(((OverlayScreen )screen).isScrollable()) {
			position[0] -= MenuScreen2.margin;
		}
		
		if(showTrailingIcon) {
			graphics.drawImage(ImageBank.rightArrowDouble, position[0], height >> 1, Graphics.RIGHT | Graphics.VCENTER);
			position[0] -= ImageBank.rightArrow.getWidth() + 2;
		}
	}

	public void paint(Graphics graphics, int width, int height, boolean hasFocus) {
		// The call order sets the layout, because each step reads the cursor that the step before
		// it left.
		int position[] = new int[2];

		paintBackground(graphics, width, height, hasFocus);

		position[0] = 4;
		position[1] = 2;
		paintIcon(graphics, position, hasFocus);
		paintLabel(graphics, position, width, height, hasFocus);
		paintWrappedText(graphics, position, width, height, hasFocus);

		// Trailing icons are right-anchored, so the x cursor restarts 2 pixels from the right edge
		// and moves left.
		position[0] = width - 2;
		paintTrailingIcon(graphics, position, width, height, hasFocus);
		
		drawDivider(graphics, width, height, true);
	}
	
}
