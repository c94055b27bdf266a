/*
 * Wraps a string into lines with a BitmapFont, splits them into pages by pixel height, and draws
 * one page at a time. paginate fills pageBreaks with the index of the first line of each later
 * page, followed by a final entry equal to the line count. drawCurrentPage walks the lines from
 * the start up to lastPage and draws only those on lastPage. Lines that open with a backslash are
 * tags rather than text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPager {

   public static int NO_INDEX = -1;
   public BitmapFont renderer;
   public String[] lines;
   public int[] pageBreaks;
   public int pageCount;
   public int lastPage;
   public int contentHeight;
   public int alignment;
   public Image[] images;
   public int pageHeight;
   public int width;
   public boolean drawn;


   public TextPager(String s, Image[] images, int width, int pageHeight, BitmapFont fontRenderer) {
      this.images = images;
      this.width = width;
      this.pageHeight = pageHeight;
      this.renderer = fontRenderer;
      this.lines = fontRenderer.wrapText(s, width);
      this.paginate();
   }


   // Lines starting with a backslash carry a tag: p page break, i image, l/c/r alignment.
   public void paginate() {
      String[] allLines = this.lines;
      int lineCount = allLines.length;
      int currentHeight = 0;
      this.contentHeight = 0;
      boolean pageFull = false;
      int page = 0;
      this.pageBreaks = new int[25];

      for(int index = 0; index < lineCount; ++index) {
         String line = allLines[index];
         char tag = 0;
         if(line.length() > 0 && line.charAt(0) == '\\') {
            tag = line.charAt(1);
         }

         int extraHeight = 0;
         if(tag == 'p') {
            // A page-break tag at the top of an empty page is ignored, so no blank page appears.
            if(currentHeight > 0) {
               pageFull = true;
            }
         } else {
            int imgIndex;
            if(tag == 'i') {
               // The image index is the two characters after the tag, so \i03 selects images[3].
               imgIndex = Integer.parseInt(line.substring(2, 4));
               extraHeight += this.images[imgIndex].getHeight();
               if(currentHeight + extraHeight > this.pageHeight) {
                  pageFull = true;
               }

               currentHeight += extraHeight;
            } else if(tag == 0) {
               extraHeight += this.renderer.lineHeight;
               if(currentHeight + extraHeight > this.pageHeight) {
                  pageFull = true;
               }

               currentHeight += extraHeight;
            }
         }

         if((pageFull || index == lineCount - 1) && currentHeight > this.contentHeight) {
            this.contentHeight = currentHeight;
         }

         if(pageFull) {
            // The overflowing line opens the next page, so its height starts the new page's
            // running total; a page-break tag adds 0 to it.
            currentHeight = extraHeight;
            this.pageBreaks[page++] = index;
            pageFull = false;
         }
      }

      this.pageCount = page;
      this.pageBreaks[page++] = lineCount;
   }


   public void drawCurrentPage(Graphics g, int x, int y) {
      this.drawn = true;
      String[] allLines = this.lines;
      int index = 0;

      for(int page = 0; ; ++index) {
         if(index == this.pageBreaks[page]) {
            ++page;
            if(page > this.lastPage) {
               break;
            }
         }

         String line = allLines[index];
         char tag = 0;
         if(line.length() > 0 && line.charAt(0) == '\\') {
            tag = line.charAt(1);
         }

         // Alignment tags take effect even on earlier, undrawn pages, so the last setting seen
         // carries into the page that is drawn.
         if(tag == 'l') {
            this.alignment = 0;
         } else if(tag == 'i') {
            if(page == this.lastPage) {
               int cx = x + (this.width >> 1);
               int imgIndex = Integer.parseInt(line.substring(2, 4));
               Image image = this.images[imgIndex];
               g.drawImage(image, cx, y, Graphics.HCENTER | Graphics.TOP);
               y += image.getHeight();
            }
         } else if(tag == 'c') {
            this.alignment = 1;
         } else if(tag == 'r') {
            this.alignment = 2;
         } else if(tag == 0 && page == this.lastPage) {
            switch(this.alignment) {
            case 1:
               this.renderer.drawString(g, line, x + (this.width >> 1), y, Graphics.HCENTER | Graphics.TOP);
               break;
            case 2:
               this.renderer.drawString(g, line, x + this.width, y, Graphics.RIGHT | Graphics.TOP);
               break;
            default:
               this.renderer.drawString(g, line, x, y, Graphics.LEFT | Graphics.TOP);
            }

            y += this.renderer.lineHeight;
         }
      }
   }

}
