/*
 * Static helpers that read and write a document as one XML tree, optionally as a single entry in a
 * ZIP, export a plain-text outline, and put image bytes into a DataStore. Saving builds a DOM:
 * style columns first, then writeNode walks the tree recursively and embeds each image's bytes
 * from the data store as Base64. Loading parses the DOM, rebuilds the column definitions, and
 * readNode recursively rebuilds TreeNodes, storing decoded image bytes in the given store. Both
 * directions count the nodes up front and call progress once per node. File format checks by
 * suffix ignore case.
 */
package jp.drarelor.treeeditor;

import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import jp.drarelor.tarp.desktop.ui.TaskStatus;
import jp.drarelor.treeeditor.config.DocumentStyle;
import jp.drarelor.treeeditor.image.ImageContent;

/**
 * 文書の読み込み・保存・書き出しを行います。
 * <p>形式は1つのXML文書です。ルート要素 treeeditor の下に style(拡張情報カラム column の並び)と
 * ルートノード node を置き、node は属性 type, expand, create, update と、要素 text,
 * metadata(属性 index)、image(属性 filename、内容は Base64)、子の node を持ちます。
 * ZIP ファイルは同じXMLを1つのエントリとして持ちます。</p>
 */
public class TreeNodeDataManager {
    /**
     * The same element names are used for writing and reading, so renaming one makes existing
     * files unreadable.
     */
    private static final String ELEM_ROOT = "treeeditor";
    private static final String ELEM_STYLE = "style";
    private static final String ELEM_COLUMN = "column";
    private static final String ELEM_NODE = "node";
    private static final String ELEM_TEXT = "text";
    private static final String ELEM_METADATA = "metadata";
    private static final String ELEM_IMAGE = "image";
    /**
     * The suffixes are lowercase because hasSuffix lowercases the file name before comparing.
     */
    private static final String[] IMAGE_SUFFIXES = {
        ".png", ".jpg", ".jpeg", ".gif", ".bmp"
    };

    /**
     * Only static methods exist, so there are no instances.
     */
    private TreeNodeDataManager() {
    }

    /**
     * ファイルから文書を読み込みます。拡張子が .zip なら ZIP 内の XML を読みます。
     * @param fileManager ファイルマネージャ
     * @param path ファイルのパス
     * @param dataStore 画像などを置くデータストア
     * @param taskStatus タスク状態
     * @return 文書モデル
     * @throws IOException 読めない場合、形式が違う場合
     */
    public static TreeEditorModel load(FileManager fileManager, String path,
            DataStore dataStore, TaskStatus taskStatus) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException();
        }
        // The file stream is closed in the finally block whether load returns or throws. The path
        // is passed on so that its suffix selects ZIP or XML.
        InputStream in = new BufferedInputStream(new FileInputStream(path));
        try {
            return load(fileManager, path, in, dataStore, taskStatus);
        } finally {
            close(in);
        }
    }

    /**
     * ストリームから文書を読み込みます。
     * @param fileManager ファイルマネージャ
     * @param path 名前(.zip なら ZIP として読む。null なら XML)
     * @param in 入力ストリーム
     * @param dataStore 画像などを置くデータストア
     * @param taskStatus タスク状態
     * @return 文書モデル
     * @throws IOException 読めない場合、形式が違う場合
     */
    public static TreeEditorModel load(FileManager fileManager, String path,
            InputStream in, DataStore dataStore, TaskStatus taskStatus) throws IOException {
        if (in == null || dataStore == null || taskStatus == null) {
            throw new IllegalArgumentException();
        }
        // The path only selects the format: a null path means plain XML.
        if (path != null && isZip(path)) {
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            // The first non-directory entry whose name ends in .xml, in any case, is parsed, and
            // any later entries are ignored.
            while ((entry = zin.getNextEntry()) != null) {
                if (!entry.isDirectory() && isXml(entry.getName())) {
                    // While positioned on an entry, ZipInputStream delivers only that entry's
                    // bytes, so the parser sees just the XML.
                    return read(zin, dataStore, taskStatus);
                }
            }
            // This is reached when no entry qualifies, including for an empty ZIP.
            throw new IOException("ZIPファイルに文書がありません: " + path);
        }
        return read(in, dataStore, taskStatus);
    }

    /**
     * 文書をストリームへXMLで保存します。ストリームは閉じません。
     * @param model 文書モデル
     * @param out 出力ストリーム
     * @param taskStatus タスク状態
     * @throws IOException 書けない場合
     */
    public static void save(TreeEditorModel model, OutputStream out, TaskStatus taskStatus)
            throws IOException {
        if (model == null || out == null || taskStatus == null) {
            throw new IllegalArgumentException();
        }
        TreeNode root = model.getRootNode();
        // The total equals the node count, matching the one progress call that writeNode makes per
        // node.
        taskStatus.begin("保存しています", TreeNodeUtil.countNodes(root), false);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element rootElem = doc.createElement(ELEM_ROOT);
            doc.appendChild(rootElem);
            Element styleElem = doc.createElement(ELEM_STYLE);
            // Column widths are written as decimal strings. read parses them back with parseLong
            // and casts them to int.
            MetadataDef[] defs = model.getStyle().getMetadataDefs();
            for (int i = 0; i < defs.length; i++) {
                Element column = doc.createElement(ELEM_COLUMN);
                column.setAttribute("name", defs[i].getName());
                column.setAttribute("width", String.valueOf(defs[i].getWidth()));
                styleElem.appendChild(column);
            }
            rootElem.appendChild(styleElem);
            // The style element is placed before the single root node element.
            rootElem.appendChild(writeNode(doc, root, model.getDataStore(), taskStatus));

            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(doc), new StreamResult(out));
            // The stream is flushed but left open, because the ZIP variant still has to close the
            // entry and finish the archive.
            out.flush();
        } catch (ParserConfigurationException e) {
            // Parser and transformer failures are rewrapped, so callers only have to handle
            // IOException.
            throw new IOException(e.getMessage(), e);
        } catch (TransformerException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            taskStatus.end();
        }
    }

    /**
     * 文書をファイルへ保存します。拡張子が .zip なら同じXMLを ZIP に入れて保存します。
     * @param model 文書モデル
     * @param path ファイルのパス
     * @param taskStatus タスク状態
     * @throws IOException 書けない場合
     */
    public static void save(TreeEditorModel model, String path, TaskStatus taskStatus)
            throws IOException {
        if (model == null || path == null || taskStatus == null) {
            throw new IllegalArgumentException();
        }
        // FileOutputStream truncates an existing file before anything is written.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            if (isZip(path)) {
                String name = new File(path).getName();
                // The last four characters are replaced whatever their case. For example,
                // "backup.zip" becomes entry "backup.xml" and "Notes.ZIP" becomes "Notes.xml", a
                // name that load's isXml check accepts.
                name = name.substring(0, name.length() - ".zip".length()) + ".xml";
                ZipOutputStream zout = new ZipOutputStream(out);
                zout.putNextEntry(new ZipEntry(name));
                // The inner save leaves zout open, so the entry can be closed and finish can write
                // the ZIP directory afterwards.
                save(model, zout, taskStatus);
                zout.closeEntry();
                zout.finish();
            } else {
                save(model, out, taskStatus);
            }
            // An explicit close lets a close failure surface as IOException. Setting out to null
            // turns the finally close into a no-op, while an earlier exception still gets a quiet
            // close there.
            out.close();
            out = null;
        } finally {
            close(out);
        }
    }

    /**
     * ノードと子孫をアウトラインのテキストとして書き出します。
     * 深さ1段ごとにタブ1つで字下げし、複数行のテキストは各行を同じ深さに揃えます。
     * @param node ノード
     * @param out 出力先
     */
    public static void exportText(TreeNode node, PrintStream out) {
        if (node == null || out == null) {
            throw new IllegalArgumentException();
        }
        // The root's lines start at column zero, and each level below adds one tab.
        exportText(node, out, "");
    }

    /**
     * ファイル名がXMLかを判定します。
     * @param filename ファイル名
     * @return .xml なら true
     */
    public static boolean isXml(String filename) {
        // hasSuffix throws IllegalArgumentException for a null name.
        return hasSuffix(filename, ".xml");
    }

    /**
     * ファイル名がZIPかを判定します。
     * @param filename ファイル名
     * @return .zip なら true
     */
    public static boolean isZip(String filename) {
        return hasSuffix(filename, ".zip");
    }

    /**
     * ファイル名が画像かを判定します。
     * @param filename ファイル名
     * @return png, jpg, jpeg, gif, bmp なら true
     */
    public static boolean isImage(String filename) {
        for (int i = 0; i < IMAGE_SUFFIXES.length; i++) {
            if (hasSuffix(filename, IMAGE_SUFFIXES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 画像をPNGにしてデータストアへ置き、画像コンテンツを作成します。
     * @param context 基準ノード
     * @param image 画像
     * @param fileManager ファイルマネージャ
     * @param dataStore データストア
     * @param taskStatus タスク状態
     * @return 画像コンテンツ
     * @throws IOException 変換できない場合
     */
    public static ImageContent loadImage(TreeNode context, RenderedImage image,
            FileManager fileManager, DataStore dataStore, TaskStatus taskStatus)
            throws IOException {
        if (image == null || dataStore == null || taskStatus == null) {
            throw new IllegalArgumentException();
        }
        taskStatus.begin("画像を読み込んでいます", 1, false);
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // ImageIO.write returns false when no writer for the format is available. That case is
            // turned into an IOException instead of storing empty bytes.
            if (!ImageIO.write(image, "png", bout)) {
                throw new IOException("画像を変換できません");
            }
            // The image is always re-encoded as PNG, so the content name is the fixed "image.png"
            // whatever the source was.
            String key = dataStore.put(new ByteArrayInputStream(bout.toByteArray()));
            taskStatus.progress();
            return new ImageContent("image.png", key);
        } finally {
            taskStatus.end();
        }
    }

    /**
     * 画像ファイルをデータストアへ置き、画像コンテンツを作成します。
     * @param context 基準ノード
     * @param file 画像ファイル
     * @param dataStore データストア
     * @param taskStatus タスク状態
     * @return 画像コンテンツ
     * @throws IOException 読めない場合
     */
    public static ImageContent loadImage(TreeNode context, File file,
            DataStore dataStore, TaskStatus taskStatus) throws IOException {
        if (file == null || dataStore == null || taskStatus == null) {
            throw new IllegalArgumentException();
        }
        taskStatus.begin("画像を読み込んでいます", 1, false);
        try {
            // The file's bytes are stored unchanged, without conversion, and the content keeps the
            // file's own name.
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            String key;
            try {
                // The inner finally closes the file before progress is reported. key is assigned
                // only if put succeeds.
                key = dataStore.put(in);
            } finally {
                close(in);
            }
            taskStatus.progress();
            return new ImageContent(file.getName(), key);
        } finally {
            taskStatus.end();
        }
    }

    /**
     * 例外を出さずに閉じます。null の場合は何もしません。
     * @param c 閉じる対象
     */
    public static void close(Closeable c) {
        // A null argument is ignored, so save can null its stream after an explicit close and
        // still call this from finally.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // 閉じる際のエラーは無視する
        }
    }

    private static boolean hasSuffix(String filename, String suffix) {
        if (filename == null) {
            throw new IllegalArgumentException();
        }
        // Locale.ENGLISH keeps lowercasing independent of the default locale. For example,
        // "PHOTO.JPG" becomes "photo.jpg" and matches ".jpg".
        return filename.toLowerCase(Locale.ENGLISH).endsWith(suffix);
    }

    private static void exportText(TreeNode node, PrintStream out, String indent) {
        // The alternation lists \r\n first, so CRLF counts as a single break. The limit -1 keeps
        // trailing empty strings: "a\n" gives ["a", ""], which prints a second line holding only
        // the indent, and empty text prints one indent-only line.
        String[] lines = node.getText().split("\r\n|\r|\n", -1);
        for (int i = 0; i < lines.length; i++) {
            out.println(indent + lines[i]);
        }
        for (int i = 0; i < node.getChildrenCount(); i++) {
            exportText(node.getChild(i), out, indent + "\t");
        }
    }

    private static Element writeNode(Document doc, TreeNode node, DataStore dataStore,
            TaskStatus taskStatus) throws IOException {
        Element elem = doc.createElement(ELEM_NODE);
        // Timestamps are written as decimal epoch milliseconds.
        elem.setAttribute("type", String.valueOf(node.getNodeType()));
        elem.setAttribute("expand", String.valueOf(node.isExpand()));
        elem.setAttribute("create", String.valueOf(node.getCreate_time()));
        elem.setAttribute("update", String.valueOf(node.getUpdate_time()));
        Element text = doc.createElement(ELEM_TEXT);
        text.setTextContent(node.getText());
        elem.appendChild(text);
        // The count includes empty padding entries, which are skipped. The index attribute keeps
        // each value's column, so gaps survive. For example, the values ["", "x"] write a single
        // metadata element with index="1".
        for (int i = 0; i < node.getMetadataCount(); i++) {
            String value = node.getMetadata(i).getText();
            if (value.length() == 0) {
                continue;
            }
            Element metadata = doc.createElement(ELEM_METADATA);
            metadata.setAttribute("index", String.valueOf(i));
            metadata.setTextContent(value);
            elem.appendChild(metadata);
        }
        RichContent content = node.getContent();
        // Only image content is written. Any other content kind leaves no element.
        if (content instanceof ImageContent) {
            ImageContent image = (ImageContent) content;
            InputStream in = image.getInputStream(dataStore);
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                // The whole image is buffered in memory before Base64 encoding, because a DOM text
                // node needs the complete string.
                while ((len = in.read(buf)) >= 0) {
                    bout.write(buf, 0, len);
                }
                Element imageElem = doc.createElement(ELEM_IMAGE);
                imageElem.setAttribute("filename", image.getFilename());
                imageElem.setTextContent(Base64.getEncoder().encodeToString(bout.toByteArray()));
                elem.appendChild(imageElem);
            } finally {
                close(in);
            }
        }
        // Progress is reported in pre-order, after the node's own element is built and before its
        // children.
        taskStatus.progress();
        for (int i = 0; i < node.getChildrenCount(); i++) {
            elem.appendChild(writeNode(doc, node.getChild(i), dataStore, taskStatus));
        }
        return elem;
    }

    private static TreeEditorModel read(InputStream in, DataStore dataStore,
            TaskStatus taskStatus) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (SAXException e) {
            // Malformed XML is reported as IOException with the parser's message.
            throw new IOException("文書の形式が正しくありません: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
        Element rootElem = doc.getDocumentElement();
        if (!ELEM_ROOT.equals(rootElem.getTagName())) {
            throw new IOException("文書の形式が正しくありません: " + rootElem.getTagName());
        }
        ArrayList<MetadataDef> defs = new ArrayList<MetadataDef>();
        // All style elements directly under the root are merged, and their columns are appended in
        // document order.
        ArrayList<Element> styles = childElements(rootElem, ELEM_STYLE);
        for (int i = 0; i < styles.size(); i++) {
            ArrayList<Element> columns = childElements(styles.get(i), ELEM_COLUMN);
            for (int j = 0; j < columns.size(); j++) {
                defs.add(new MetadataDef(columns.get(j).getAttribute("name"),
                        (int) parseLong(columns.get(j), "width", 0)));
            }
        }
        ArrayList<Element> nodes = childElements(rootElem, ELEM_NODE);
        // Exactly one node element directly under the root is required. Zero or several are
        // rejected.
        if (nodes.size() != 1) {
            throw new IOException("文書の形式が正しくありません: ルートノードがありません");
        }
        taskStatus.begin("読み込んでいます",
                rootElem.getElementsByTagName(ELEM_NODE).getLength(), false);
        try {
            TreeNode root = readNode(nodes.get(0), dataStore, taskStatus);
            return new TreeEditorModel(root,
                    new DocumentStyle(defs.toArray(new MetadataDef[defs.size()])), dataStore);
        } finally {
            taskStatus.end();
        }
    }

    private static TreeNode readNode(Element elem, DataStore dataStore,
            TaskStatus taskStatus) throws IOException {
        // The fresh node has no listeners, so the setters below fire into an empty list. Each
        // setter still touches update_time, which is why the times are set at the end.
        TreeNode node = new TreeNode();
        node.setNodeType((int) parseLong(elem, "type", TreeNode.TYPE_DEFAULT));
        // Any value other than exactly "false", including a missing attribute, means expanded.
        node.setExpand(!"false".equals(elem.getAttribute("expand")));
        ArrayList<Element> texts = childElements(elem, ELEM_TEXT);
        // When there are several text elements, the last one wins.
        for (int i = 0; i < texts.size(); i++) {
            node.setText(texts.get(i).getTextContent());
        }
        ArrayList<Element> metadata = childElements(elem, ELEM_METADATA);
        for (int i = 0; i < metadata.size(); i++) {
            node.setMetadataText((int) parseLong(metadata.get(i), "index", -1),
                    metadata.get(i).getTextContent());
        }
        ArrayList<Element> images = childElements(elem, ELEM_IMAGE);
        for (int i = 0; i < images.size(); i++) {
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet, such as indentation added around the text.
            byte[] bytes = Base64.getMimeDecoder().decode(images.get(i).getTextContent());
            String key = dataStore.put(new ByteArrayInputStream(bytes));
            // Every image element is stored in the data store, but only the last one remains the
            // node's content.
            node.setContent(new ImageContent(images.get(i).getAttribute("filename"), key));
        }
        taskStatus.progress();
        ArrayList<Element> children = childElements(elem, ELEM_NODE);
        for (int i = 0; i < children.size(); i++) {
            // Each add touches this node, so the saved times are restored only after all children
            // are attached.
            node.add(readNode(children.get(i), dataStore, taskStatus));
        }
        long now = System.currentTimeMillis();
        // A missing create falls back to the load time, and a missing update falls back to the
        // create value.
        long create = parseLong(elem, "create", now);
        node.setTimes(create, parseLong(elem, "update", create));
        return node;
    }

    private static ArrayList<Element> childElements(Element parent, String name) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children are matched, unlike getElementsByTagName. The names are
            // compared as plain strings, without namespace handling.
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static long parseLong(Element elem, String name, long defaultValue)
            throws IOException {
        String value = elem.getAttribute(name);
        // DOM getAttribute returns an empty string for an absent attribute, so missing and empty
        // attributes both take the default.
        if (value.length() == 0) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IOException("文書の形式が正しくありません: " + name + "=" + value, e);
        }
    }
}
