/*
 * Renders a report layout with up to four bitmaps per page, filled with patient id, name, eye side
 * and today's date from preferences. The pages are saved as one PDF or as one PNG per page in the
 * pdf_cache folder. Each export inflates and measures a fresh layout in inflateView, which has to
 * run before generatePdf or generatePng because they write into the view fields it sets. Written
 * files are collected in mFiles and handed to the OnSaveFinish listener. The listener must be set
 * before exporting because it is called without a null check, and the next export clears and
 * refills the same list object.
 */
package cn.ixvolia.photoimaging.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvolia.photoimaging.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PDFMaker {
    private TextView mPatientId;
    private TextView mName;
    private TextView mOSOD;
    private TextView mDate;
    private ImageView mImg1, mImg2, mImg3, mImg4;
    /**
     * The four picture slots in page order; slot n on page p shows bitmap p*4+n.
     */
    List<ImageView> mImageViewList;
    private OnSaveFinish mOnSaveFinish;
    private List<File> mFiles;

    //创建PDF文档，并生成PDF文件输出到应用内部存储。
    public void createPDF(Activity context, List<Bitmap> bitmapList) {
        View view = inflateView(context);
        String pdfPath = getPdfPath();
        if (!TextUtils.isEmpty(pdfPath)) {
            PdfDocument pdf = generatePdf(context, bitmapList, view);
            File file = new File(pdfPath);
            if (mFiles == null) mFiles = new ArrayList<>();
            mFiles.clear();
            // A report with the same timestamp to the second is deleted first, and the list holds
            // just this one file.
            if (file.exists()) file.delete();
            mFiles.add(file);
            // The stream is closed once written. The listener runs in finally even when writeTo
            // fails, so a listed file may be missing or partial.
            try (FileOutputStream out = new FileOutputStream(file)) {
                pdf.writeTo(out);//写入输出流---》生成PDF文件。
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                mOnSaveFinish.onFinish(mFiles);
            }
            // The document is closed only after the listener has run, which releases its pages.
            pdf.close();
        }
    }

    private String getPdfPath() {
        Date date = new Date();
        // Resolution is one second, so two PDF exports within the same second share a path.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(date);
        return FileUtils.getPDFPath(timestamp);
    }

    private String getPngPath(int page) {
        Date date = new Date();
        // The page number keeps the pages of one export, made within the same second, apart.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault()).format(date);
        return FileUtils.getPngPath(timestamp + "_" + page);
    }

    private PdfDocument generatePdf(Activity context, List<Bitmap> bitmapList, View view) {
        // Patient fields default to empty strings, and the eye side falls back to the o_s string
        // when the preference is unset.
        mPatientId.setText(PrefUtils.getString(context, "PREF_PATIENT_ID", ""));
        mName.setText(String.format("%s %s", PrefUtils.getString(context, "PREF_PATIENT_FNAME", ""), PrefUtils.getString(context, "PREF_PATIENT_LNAME", "")));
        mOSOD.setText(context.getString(PrefUtils.getBoolean(context, "PREF_OS_OR_OD", true) ? R.string.o_s : R.string.o_d));
        Calendar instance = Calendar.getInstance();
        // Calendar months start at zero, hence the +1; the date is written year/month/day with no
        // zero padding.
        mDate.setText(String.format(Locale.getDefault(), "%d/%d/%d", instance.get(Calendar.YEAR), (instance.get(Calendar.MONTH) + 1), instance.get(Calendar.DATE)));

        //根据内容生成一个PdfDocument对象
        PdfDocument pdf = new PdfDocument();
        PdfDocument.PageInfo pageInfo;

        // Rounds size over four upward: five bitmaps give one full page and a second page whose
        // first slot shows bitmap 4 and whose other slots are cleared. An empty list gives no
        // pages.
        int remainder = bitmapList.size() % 4;
        int count = bitmapList.size() / 4;
        if (remainder > 0) count += 1;
        for (int i = 0; i < count; i++) {
            for (int index = 0; index < 4; index++) {
                int bitmapIndex = i * 4 + index;
                if (bitmapIndex >= bitmapList.size()) {
                    // Slots past the end are cleared, so a bitmap from the previous page does not
                    // repeat on the last page.
                    mImageViewList.get(index).setImageBitmap(null);
                } else {
                    mImageViewList.get(index).setImageBitmap(bitmapList.get(bitmapIndex));
                }
            }
            // Every page takes the size measured in inflateView, with one view pixel per PDF
            // point.
            pageInfo = new PdfDocument.PageInfo.Builder(view.getMeasuredWidth(), view.getMeasuredHeight(), 1).create();
            //启动一页
            PdfDocument.Page page = pdf.startPage(pageInfo);

            // 获取要写入PDF文档的画板
            Canvas canvas = page.getCanvas();

            // 将内容布局额在画板上通过画板的写入到pdf文档。
            view.draw(canvas);

            // 结束当前页，准备开始写下一页。
            pdf.finishPage(page);
        }

        return pdf;
    }

    private View inflateView(Activity context) {
        // Inflated with no parent or window, so only the measure and layout below give it a size
        // to draw at.
        View view = context.getLayoutInflater().inflate(R.layout.view_pdf, null);
        mPatientId = view.findViewById(R.id.patient_id);
        mName = view.findViewById(R.id.name);
        mOSOD = view.findViewById(R.id.OS_OD);
        mDate = view.findViewById(R.id.date);
        mImg1 = view.findViewById(R.id.img_1);
        mImg2 = view.findViewById(R.id.img_2);
        mImg3 = view.findViewById(R.id.img_3);
        mImg4 = view.findViewById(R.id.img_4);
        // UNSPECIFIED lets the view take its natural size. The layout uses that size, as each page
        // does.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        mImageViewList = Arrays.asList(mImg1, mImg2, mImg3, mImg4);
        return view;
    }

    public void setOnSaveFinish(OnSaveFinish onSaveFinish) {
        mOnSaveFinish = onSaveFinish;
    }

    public void viewSaveToImage(Activity context, List<Bitmap> bitmapList) {
        View view = inflateView(context);
        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheBackgroundColor(Color.WHITE);
        List<Bitmap> list = generatePng(context, bitmapList, view);
        if (mFiles == null) mFiles = new ArrayList<>();
        mFiles.clear();
        try {
            for (Bitmap bmp : list) {
                // Pages are numbered from 1, because the path is taken before the file is added,
                // giving names ending in _1.png, _2.png and so on.
                String pngPath = getPngPath(mFiles.size() + 1);
                // A null path, from a pdf_cache folder that cannot be made, stops the loop; the
                // listener still gets the files saved so far.
                if (TextUtils.isEmpty(pngPath)) throw new Exception("创建文件失败!");
                File file = new File(pngPath);
                mFiles.add(file);
                // The stream is closed even when compress or flush throws.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // The quality argument does not affect lossless PNG output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mOnSaveFinish.onFinish(mFiles);
        }
        view.destroyDrawingCache();
    }

    private Bitmap loadBitmapFromView(View view) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        // Each page gets a fresh ARGB_8888 bitmap filled with white, so transparent parts of the
        // layout come out white.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        view.layout(0, 0, w, h);
        view.draw(c);
        return bmp;
    }

    private List<Bitmap> generatePng(Activity context, List<Bitmap> bitmapList, View view) {
        // All page bitmaps stay in memory together, because viewSaveToImage writes them only after
        // this returns.
        List<Bitmap> pngList = new ArrayList<>();
        mPatientId.setText(PrefUtils.getString(context, "PREF_PATIENT_ID", ""));
        mName.setText(String.format("%s %s", PrefUtils.getString(context, "PREF_PATIENT_FNAME", ""), PrefUtils.getString(context, "PREF_PATIENT_LNAME", "")));
        mOSOD.setText(context.getString(PrefUtils.getBoolean(context, "PREF_OS_OR_OD", true) ? R.string.o_s : R.string.o_d));
        Calendar instance = Calendar.getInstance();
        mDate.setText(String.format(Locale.getDefault(), "%d/%d/%d", instance.get(Calendar.YEAR), (instance.get(Calendar.MONTH) + 1), instance.get(Calendar.DATE)));
        int remainder = bitmapList.size() % 4;
        int count = bitmapList.size() / 4;
        if (remainder > 0) count += 1;
        for (int i = 0; i < count; i++) {
            for (int index = 0; index < 4; index++) {
                int bitmapIndex = i * 4 + index;
                if (bitmapIndex >= bitmapList.size()) {
                    mImageViewList.get(index).setImageBitmap(null);
                } else {
                    mImageViewList.get(index).setImageBitmap(bitmapList.get(bitmapIndex));
                }
            }
            Bitmap png = loadBitmapFromView(view);
            pngList.add(png);
        }
        return pngList;
    }

    /**
     * Receives the files from the last export; the list may be empty or may include a file whose
     * write failed.
     */
    public interface OnSaveFinish {
        void onFinish(List<File> file);
    }
}
