/*
 * Round-trip and rejection tests for TreeNodeDataManager. A sample tree is saved to XML and to
 * zip, loaded back and compared node by node. The tree holds multiline text, XML markup
 * characters, a node type, metadata, a collapsed branch and an image node. Saving uses one data
 * store and loading uses a second, and both share one FileManager and are disposed after each
 * test. Foreign or malformed XML, and a zip whose only entry is an unrelated file, must make load
 * throw IOException.
 */
package jp.drarelor.treeeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.drarelor.tarp.desktop.ui.NullTaskStatus;
import jp.drarelor.treeeditor.config.DocumentStyle;
import jp.drarelor.treeeditor.image.ImageContent;

public class TreeNodeDataManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two stores share one FileManager: store holds the sample image as built, and loadStore
     * receives what load reads back, so image comparisons cross from one store to the other.
     */
    private final FileManager fm = new FileManager();
    private final DataStore store = new DefaultDataStore(fm);
    private final DataStore loadStore = new DefaultDataStore(fm);

    @After
    public void tearDown() {
        store.dispose();
        loadStore.dispose();
    }

    /**
     * Builds root with two children: node a, which is collapsed and holds child b, and an image
     * node. Node a's text contains a newline and the characters <, & and >, which are special in
     * XML. Its metadata slot 1 is set so that metadata is part of the round trip. The image is 3x2
     * with one red pixel at (1,1) and is registered through store before being attached.
     */
    private TreeEditorModel sampleModel() throws IOException {
        TreeNode root = new TreeNode();
        TreeNode a = root.createNewNode();
        a.setText("first\nsecond <&>");
        a.setNodeType(2);
        a.setMetadataText(1, "due");
        root.add(a);
        TreeNode b = root.createNewNode();
        b.setText("child");
        a.add(b);
        a.setExpand(false);
        TreeNode img = root.createNewNode();
        BufferedImage bi = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        bi.setRGB(1, 1, 0xff0000);
        img.setContent(TreeNodeDataManager.loadImage(root, bi, fm, store, new NullTaskStatus()));
        root.add(img);
        // Two metadata columns; the load test expects both back, with defs[1] named 期限 and 120
        // wide.
        DocumentStyle style = new DocumentStyle(new MetadataDef[] {
            new MetadataDef("担当", 80), new MetadataDef("期限", 120) });
        return new TreeEditorModel(root, style, store);
    }

    @Test
    public void saveThenLoadXmlAndZipGiveSameTree() throws Exception {
        TreeEditorModel model = sampleModel();
        // The same model goes through both passes; only the file extension differs between them.
        for (String name : new String[] { "doc.xml", "doc.zip" }) {
            String path = new File(tmp.getRoot(), name).getPath();
            TreeNodeDataManager.save(model, path, new NullTaskStatus());
            TreeEditorModel loaded = TreeNodeDataManager.load(fm, path, loadStore, new NullTaskStatus());
            MetadataDef[] defs = loaded.getStyle().getMetadataDefs();
            assertEquals(2, defs.length);
            assertEquals("期限", defs[1].getName());
            assertEquals(120, defs[1].getWidth());
            assertSameTree(model.getRootNode(), loaded.getRootNode());
        }
    }

    /**
     * Compares text, expansion, type, both timestamps, the first three metadata texts, image file
     * name and bytes, and child count, then recurses into each child. It also checks that every
     * loaded child points back to its loaded parent.
     */
    private void assertSameTree(TreeNode expected, TreeNode actual) throws IOException {
        assertEquals(expected.getText(), actual.getText());
        assertEquals(expected.isExpand(), actual.isExpand());
        assertEquals(expected.getNodeType(), actual.getNodeType());
        assertEquals(expected.getCreate_time(), actual.getCreate_time());
        assertEquals(expected.getUpdate_time(), actual.getUpdate_time());
        // Only slots 0 to 2 are compared; the sample sets slot 1, so slots 0 and 2 compare
        // whatever unset slots return.
        for (int i = 0; i < 3; i++) {
            assertEquals(expected.getMetadata(i).getText(), actual.getMetadata(i).getText());
        }
        if (expected.getContent() == null) {
            assertNull(actual.getContent());
        } else {
            ImageContent e = (ImageContent) expected.getContent();
            ImageContent a = (ImageContent) actual.getContent();
            assertEquals(e.getFilename(), a.getFilename());
            // Each side's bytes are read from the store that holds it: store for the original,
            // loadStore for the loaded copy.
            assertArrayEquals(bytes(e.getInputStream(store)), bytes(a.getInputStream(loadStore)));
        }
        assertEquals(expected.getChildrenCount(), actual.getChildrenCount());
        for (int i = 0; i < expected.getChildrenCount(); i++) {
            assertSameTree(expected.getChild(i), actual.getChild(i));
            assertEquals(actual, actual.getChild(i).getParent());
        }
    }

    /**
     * Reads one byte at a time until read returns -1, then closes the stream; if read throws, the
     * stream is left open.
     */
    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void loadRefusesOtherDocuments() throws Exception {
        // Four inputs: a wrong root element, a root with no nodes, truncated XML, and a node whose
        // create attribute is the text x.
        String[] bad = { "<other><node/></other>", "<treeeditor/>", "<treeeditor><node",
            "<treeeditor><node create='x'/></treeeditor>" };
        for (String xml : bad) {
            try {
                // A null path with a stream uses the overload that reads the document from the
                // given InputStream.
                TreeNodeDataManager.load(fm, null,
                        new ByteArrayInputStream(xml.getBytes("UTF-8")), loadStore, new NullTaskStatus());
                fail(xml);
            } catch (IOException expected) {
            }
        }
        // A valid zip holding only readme.txt; loading it must still fail with IOException.
        File zip = tmp.newFile("empty.zip");
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
        zout.putNextEntry(new ZipEntry("readme.txt"));
        zout.close();
        try {
            TreeNodeDataManager.load(fm, zip.getPath(), loadStore, new NullTaskStatus());
            fail();
        } catch (IOException expected) {
        }
    }
}
