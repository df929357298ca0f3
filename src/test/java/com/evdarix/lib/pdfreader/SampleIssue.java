package com.evdarix.lib.pdfreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdarix.lib.pdfreader.ui.PdfReaderActivity;
import com.evdarix.lib.pdfreader.utils.general.Worker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Writes a sample issue (release manifest, material.xml, page images, one page's boxes, a summary
 * with two articles) and opens the reader on it the way the app does.
 */
public class SampleIssue {

    public static final String TITLE = "Sample & Weekly";

    public static File build(File release, int pageCount) throws IOException {
        File product = new File(release, "issue");
        write(new File(release, "manifest.xml"), "<manifest><product href=\"issue\" type=\"pdf\" encrypted=\"0\"/></manifest>");

        StringBuilder material = new StringBuilder("<document><title>" + TITLE.replace("&", "&amp;") + "</title><subtitle>No 7</subtitle><data>");
        for (int i = 1; i <= pageCount; i++) {
            material.append("<page id=\"p").append(i).append("\" label=\"").append(i).append("\" width=\"600\" height=\"800\"")
                    .append(i == 1 ? " boxes=\"boxes/p1.plist\">" : ">")
                    .append("<thumbnail format=\"jpg\" src=\"pages/p").append(i).append("_tn.jpg\" encrypted=\"0\"/>")
                    .append("<ldpage format=\"png\" src=\"pages/p").append(i).append("_ld.png\" encrypted=\"0\"/>")
                    .append("<hdpage format=\"pdf\" src=\"pdf/issue.pdf#").append(i).append("\" encrypted=\"0\"/></page>");
            image(new File(product, "pages/p" + i + "_tn.jpg"), 30, 40, "jpg");
            image(new File(product, "pages/p" + i + "_ld.png"), 60, 80, "png");
        }
        write(new File(product, "material.xml"), material.append("</data></document>").toString());
        write(new File(product, "pdf/issue.pdf"), "%PDF-1.4\n%%EOF\n");

        // The top half of page 1 is a box of article a2
        write(new File(product, "boxes/p1.plist"), plist("<key>MLPageWidth</key><integer>600</integer><key>MLPageHeight</key><integer>800</integer>"
                + "<key>MLPageBoxes</key><array><dict><key>MLBoxType</key><string>article</string>"
                + "<key>MLBoxContentURL</key><string>../../summary/articles/a2.html</string><key>MLBoxRect</key><dict>"
                + "<key>MLBoxLeft</key><integer>0</integer><key>MLBoxTop</key><integer>0</integer>"
                + "<key>MLBoxWidth</key><integer>600</integer><key>MLBoxHeight</key><integer>400</integer></dict></dict></array>"));
        write(new File(product, "summary/summary.plist"), plist("<key>sections</key><dict><key>toc</key><dict><key>items</key><array>"
                + "<dict><key>collection</key><string>articles</string><key>name</key><string>a1</string></dict>"
                + "<dict><key>collection</key><string>articles</string><key>name</key><string>a2</string></dict></array></dict></dict>"
                + "<key>articles</key><dict>" + article("a1", "Opening", 1) + article("a2", "Interview", 2) + "</dict>"));
        write(new File(product, "summary/articles/a1.html"), "<html><body><p>Opening text</p></body></html>");
        write(new File(product, "summary/articles/a2.html"), "<html><body><p>Interview text</p></body></html>");
        return release;
    }

    /**
     * Starts the reader from a parent activity, then waits until the content is loaded and the
     * first page shows its image.
     */
    public static PdfReaderActivity open(PdfReader reader) {
        return start(reader).get();
    }

    public static ActivityController<PdfReaderActivity> start(PdfReader reader) {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        reader.startReaderActivity(parent);
        Intent intent = shadowOf(parent).getNextStartedActivity();
        ActivityController<PdfReaderActivity> controller = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
        waitFor(() -> reader.isReady() && controller.get().getReaderView().getChildCount() > 0);
        return controller;
    }

    /**
     * Runs the reader's worker and the main thread until the condition holds (at most 5 s).
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Worker.get("pdf_reader_background").getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in 5 s");
        }
    }

    /**
     * The image button of the view tree showing the given drawable resource (the n-th such one).
     */
    public static ImageView button(View root, int drawableId, int n) {
        Drawable.ConstantState state = root.getResources().getDrawable(drawableId, null).getConstantState();
        List<ImageView> found = new ArrayList<>();
        collect(root, state, found);
        return found.get(n);
    }

    private static void collect(View view, Drawable.ConstantState state, List<ImageView> found) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && ((ImageView) view).getDrawable().getConstantState() == state) {
            found.add((ImageView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), state, found);
            }
        }
    }

    /**
     * Records what the reader tells its listener.
     */
    public static class Recorder implements PdfReader.Listener {
        public final List<Integer> pages = new ArrayList<>();
        public final List<PdfReader.Article> articles = new ArrayList<>();
        public int finished = 0;

        @Override
        public void onFinishReading(PdfReader reader) {
            finished++;
        }

        @Override
        public void onPageChange(PdfReader reader, int pageNumber) {
            pages.add(pageNumber);
        }

        @Override
        public void onArticleOpen(PdfReader reader, PdfReader.Article article) {
            articles.add(article);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String article(String mid, String title, int page) {
        return "<key>" + mid + "</key><dict><key>href</key><string>articles/" + mid + ".html</string><key>title</key><string>" + title
                + "</string><key>pages</key><array><integer>" + page + "</integer></array></dict>";
    }

    private static String plist(String dict) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + dict + "</dict></plist>";
    }

    private static void image(File file, int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLUE);
        g.fillRect(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, format, file);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
