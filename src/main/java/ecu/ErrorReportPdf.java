/*
 * Renders a list of ECU fault groups into an A4 PDF report and saves it under the app's files
 * directory, in a folder per VIN. generate drives the whole job: it writes a title, the date and
 * the VIN, then one section per non-empty group with its fault lines, and finally writes and
 * closes the document. The text helpers wrap their text in a StaticLayout and pass it to
 * drawLayout, which shares the yPosition cursor with ensureSpace and startNewPage. Pages are
 * created lazily through getPage, so the first draw opens page one and any block that would cross
 * the bottom limit opens the next page.
 */
package ecu;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Each instance holds its own document and cursor, and generate closes the document at the end, so
 * one instance produces one report file.
 */
public class ErrorReportPdf {

    private Context context;
    private String vin;
    private int errorType;
    private PdfDocument document;
    /**
     * Vertical cursor in page units, measured from the canvas origin that startNewPage shifts down
     * by 50; it is reset to 50 on each new page.
     */
    private int yPosition = 50;
    /**
     * Holds EcuDetails items, which generate casts element by element.
     */
    private ArrayList ecuGroups;
    /**
     * Incremented before each page starts, so the first page is numbered 1.
     */
    private int pageNumber = 0;
    private PdfDocument.Page currentPage;

    public ErrorReportPdf(Context context, String vin, int errorType, ArrayList ecuGroups) {
        this.context = context;
        this.vin = vin;
        this.errorType = errorType;
        this.ecuGroups = ecuGroups;
    }

    private void drawBoldText(String text) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(12.0F);
        paint.setFakeBoldText(true);
        paint.setHinting(Paint.HINTING_ON);
        paint.setLinearText(true);

        // Layout width is canvas width minus 100, which matches the 50-unit left shift applied in
        // startNewPage and leaves a margin on both sides; offsets of 5 add padding above and below
        // the text.
        drawLayout(new StaticLayout(text, paint, getPage().getCanvas().getWidth() - 100, Layout.Alignment.ALIGN_NORMAL, 1, 0, false), 5, 5);
    }

    private void drawSectionTitle(String text) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(14.0F);
        paint.setColor(context.getResources().getColor(R.color.colorPrimary));
        paint.setFakeBoldText(true);
        paint.setHinting(Paint.HINTING_ON);
        paint.setLinearText(true);

        drawLayout(new StaticLayout(text, paint, getPage().getCanvas().getWidth() - 100, Layout.Alignment.ALIGN_NORMAL, 1, 0, false), 5, 5);
    }
    
    private void drawSeparator() {
        // Reserves the full 10 units (5 before the line, 5 after) so a page break never falls
        // between the rule and its padding.
        ensureSpace(10);
    
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0F);
        paint.setColor(context.getResources().getColor(R.color.colorPrimary));
    
        yPosition += 5;
    
        // save and restore keep this temporary translate from affecting later draws, while the
        // persistent 50,50 shift from startNewPage stays in place.
        getPage().getCanvas().save();
        getPage().getCanvas().translate(0, yPosition);
        getPage().getCanvas().drawLine(0, 0, getPage().getCanvas().getWidth() - 100, 0, paint);
        getPage().getCanvas().restore();
    
        yPosition += 5;
    }
    
    private void drawAlignedText(String text, Layout.Alignment alignment) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(12.0F);
        paint.setHinting(Paint.HINTING_ON);
        paint.setLinearText(true);
    
        drawLayout(new StaticLayout(text, paint, getPage().getCanvas().getWidth() - 100, alignment, 1, 0, false), 0, 0);
    }
    
    private void drawPageNumber(int number) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(12.0F);
        paint.setHinting(Paint.HINTING_ON);
        paint.setLinearText(true);
    
        StaticLayout layout = new StaticLayout(String.format("%d", number), paint, getPage().getCanvas().getWidth() - 100, Layout.Alignment.ALIGN_CENTER, 1, 0, false);    
        getPage().getCanvas().save();
        // Called before startNewPage applies its margin shift, so these coordinates are
        // page-absolute: starting at x 50 with a centered width of 495 centers the number on a
        // 595-wide page, 50 units above the 842 bottom edge.
        getPage().getCanvas().translate(50, getPage().getCanvas().getHeight() - 50);
        layout.draw(getPage().getCanvas());
        getPage().getCanvas().restore();
    }
    
    private void drawText(String text) {
        TextPaint paint = new TextPaint();
        paint.setHinting(TextPaint.HINTING_ON);
        paint.setLinearText(true);
        paint.setTextSize(12.0F);
    
        drawLayout(new StaticLayout(text, paint, getPage().getCanvas().getWidth() - 100, Layout.Alignment.ALIGN_NORMAL, 1, 0, false), 5, 5);
    }
    
    private void addGap() {
        yPosition += 20;
    }
    
    /**
     * Each block takes the layout height plus both offsets. Example: a 15-unit text with offsets 5
     * and 5 needs 25; the text is drawn 5 below the cursor and the cursor then moves down 25.
     */
    private void drawLayout(StaticLayout layout, int offsetStart, int offsetEnd) {
        int layoutHeight = layout.getHeight() + offsetStart + offsetEnd;

        // Must run before the translate, since it may start a new page and reset yPosition to 50.
        ensureSpace(layoutHeight);

        getPage().getCanvas().save();
        getPage().getCanvas().translate(0, yPosition + offsetStart);
        layout.draw(getPage().getCanvas());
        getPage().getCanvas().restore();

        yPosition += layoutHeight;
    }    

    private void drawTitle(String text) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(20.0F);
        paint.setColor(context.getResources().getColor(R.color.colorPrimary));
        paint.setFakeBoldText(true);
        paint.setHinting(Paint.HINTING_ON);
        paint.setLinearText(true);

        // The title has no top padding and 5 units below it.
        drawLayout(new StaticLayout(text, paint, getPage().getCanvas().getWidth() - 100, Layout.Alignment.ALIGN_NORMAL, 1, 0, false), 0, 5);
    }

    /**
     * Opens the first page on demand, so any draw call works without a separate setup call.
     */
    private PdfDocument.Page getPage() {
        if (currentPage == null) {
            startNewPage();
        }
    
        return currentPage;
    }
    
    /**
     * Returns null when either folder cannot be created.
     */
    private File getReportDir(String vin) {
        File dir = App.getInstance().getContext().getFilesDir();
        File errorReportDir = new File(dir, "error-reports");
        if (!errorReportDir.exists()) {
            if (!errorReportDir.mkdirs()) {
                return null;
            }
        }
    
        File vinDir = new File(errorReportDir, vin);
        if (!vinDir.exists()) {
            if (!vinDir.mkdirs()) {
                return null;
            }
        }
    
        return vinDir;
    }    
    
    private PdfDocument getDocument() {
        if (document == null) {
            document = new PdfDocument();
        }
        
        return document;
    }

    private void startNewPage() {
        if (currentPage != null) {
            // The previous page has to be finished before startPage, because PdfDocument allows
            // only one open page at a time.
            getDocument().finishPage(currentPage);
        }
    
        this.pageNumber++;
    
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create(); // A4 size
        // currentPage is assigned before drawPageNumber, which reads it through getPage; drawing
        // any earlier would re-enter startNewPage.
        currentPage = getDocument().startPage(pageInfo);

        yPosition = 50;
    
        drawPageNumber(pageNumber);        

        // This translate is never restored, so all later drawing on the page is shifted 50 right
        // and 50 down.
        currentPage.getCanvas().translate(50, yPosition);
    }
    
    private void ensureSpace(int requiredSpace) {
        // The bottom limit is canvas height minus 100, which is 742 on A4. Example: a cursor at
        // 700 and a 50-unit block give 750, so a new page starts first.
        if (yPosition + requiredSpace > getPage().getCanvas().getHeight() - 100) {
            startNewPage();
        }
    }        

    public File generate() {
        String title = "";
        // title stays empty when errorType matches none of the three kinds.
        if (this.errorType == BaseEcu.ERROR_MEMORY) {
            title = this.context.getString(R.string.error_memory);
        } else if (this.errorType == BaseEcu.INFO_MEMORY) {
            title = this.context.getString(R.string.info_error_memory);
        } else if (this.errorType == BaseEcu.PERMANENT_ERRORS) {
            title = this.context.getString(R.string.permanent_errors);
        }
        
        this.drawTitle(title);
        this.drawSeparator();
        this.addGap();
        
        Date now = new Date();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        String dateString = dateFormat.format(now);
    
        this.drawAlignedText(String.format(this.context.getString(R.string.date_format), dateString), Layout.Alignment.ALIGN_NORMAL);
        this.drawAlignedText(String.format(this.context.getString(R.string.vin_format), this.vin), Layout.Alignment.ALIGN_NORMAL);

        this.addGap();

        int totalErrors = 0;

        Iterator it = this.ecuGroups.iterator();
        while (it.hasNext()) {
            EcuDetails group = (EcuDetails) it.next();
            // Groups without entries are left out of both the report and the count.
            if (group.getEntries().size() == 0) {
                continue;
            }

            totalErrors += group.getEntries().size();

            if (group.getVariant() == null) {
                this.drawSectionTitle(this.context.getString(R.string.unknown_ecu));
            } else {
                this.drawSectionTitle(group.getVariant().getDisplayName());
            }
    
            // Uses the singular string for exactly one entry; otherwise the count is formatted
            // into errors_format.
            if (group.getEntries().size() == 1) {
                this.drawBoldText(this.context.getString(R.string.one_error));
            } else {
                this.drawBoldText(String.format(this.context.getString(R.string.errors_format), group.getEntries().size()));
            }
    
            Iterator faultIterator = group.getEntries().iterator();
            while (faultIterator.hasNext()) {
                ParameterEntry fault = (ParameterEntry) faultIterator.next();

                String faultDescription = fault.getDetailName();
                // A null detail name falls back to a generic string, and each line reads "value:
                // description".
                if (faultDescription == null) {
                    faultDescription = this.context.getString(R.string.no_error_description);
                }
    
                this.drawText(String.format("%s: %s", fault.getValue(), faultDescription));
            }
    
            this.addGap();
        }

        // Shown only when every group was empty or the list held no groups.
        if (totalErrors == 0) {
            this.addGap();
            this.drawBoldText(this.context.getString(R.string.no_errors_found));
            this.addGap();
        }

        // Finishes the last open page, which writeTo needs before it can write the document;
        // drawTitle has already opened at least one page.
        this.getDocument().finishPage(currentPage);
    
        // Spaces become hyphens so the title can be used in a file name.
        title = title.replaceAll(" ", "-");
    
        // The VIN and title sit inside single quotes so SimpleDateFormat copies them literally;
        // the yyyy-MM-dd--HH-mm-ss part becomes the timestamp and the quoted ".pdf" becomes the
        // extension.
        String format  = String.format("'%s-%s-'yyyy-MM-dd--HH-mm-ss'.pdf'", this.vin, title);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String currentDateAndTime = sdf.format(new Date());
        String destination = getReportDir(this.vin) + File.separator + currentDateAndTime;

        File file = new File(destination);
        // On any write error the stack trace is printed and null is returned instead of the file.
        try (FileOutputStream output = new FileOutputStream(file)) {
            this.getDocument().writeTo(output);
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }

        // Closed whether or not the write succeeded.
        this.getDocument().close();
    
        return file;
    }
    
}
