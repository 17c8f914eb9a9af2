package jp.drarelor.treeeditor;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.drarelor.treeeditor.config.RecentFile;

/**
 * Properties for TreeEditor.
 * 
 */
public class TreeEditorConfig implements Serializable {

    /** Serial version ID. */
    private static final long serialVersionUID = 1L;
    
    /** Height and width of the thumbnail. */
    private static final int DEFAULT_THUMBNAIL_SIZE = 200;
    
    /** Size for unspecified window. */
    private static final Dimension DEFAULT_WINDOW_SIZE =
            new Dimension(500, 500);
    
    /** Maximum number of the recent files. */
    private static final int MAX_RECENT_FILES = 4;
    
    /** File the properties are saved in, in the working directory. */
    private static final File CONFIG_FILE = new File("treeeditor-config.xml");
    
    /** Properties shared by all windows. */
    private static TreeEditorConfig instance = null;
    
    /**
     * Gets the properties. The first call reads the last saved file, or uses the defaults if it
     * cannot be read.
     * @return Properties.
     */
    public static synchronized TreeEditorConfig getInstance() {
        if(instance == null) {
            instance = new TreeEditorConfig();
            if(CONFIG_FILE.exists()) {
                try {
                    XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(
                            new FileInputStream(CONFIG_FILE)));
                    try {
                        instance = (TreeEditorConfig)decoder.readObject();
                    } finally {
                        decoder.close();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return instance;
    }
    
    /**
     * Saves the properties to the file.
     * @throws IOException If the file cannot be written.
     */
    public synchronized void save() throws IOException {
        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(
                new FileOutputStream(CONFIG_FILE)));
        encoder.writeObject(this);
        encoder.close();
    }
    
    /**
     * Centres the default window on the screen. For a 1920x1080 screen the 500x500 window goes to
     * (710, 290). A screen smaller than 500 gives negative coordinates.
     */
    private static Rectangle getDefaultWindowRect() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        Dimension windowSize = DEFAULT_WINDOW_SIZE;
        return new Rectangle(
                new Point((screenSize.width - windowSize.width) / 2,
                        (screenSize.height - windowSize.height) / 2),
                windowSize);
    }
    
    /** Scale for the tree view. */
    private double scale = 1.0;
    
    /** Thumbnail size. */
    private int thumbnailSize = DEFAULT_THUMBNAIL_SIZE;
    
    /** Size of the main window. */
    private Rectangle windowRect = getDefaultWindowRect();
    
    /** The last opened file. */
    private String lastFilePath = null;

    /** List of recently opened files. */
    private List<RecentFile> recentFiles = new ArrayList<RecentFile>();
    
    /** List of recently selected colors. */
    private List<Integer> recentColors =
            new ArrayList<Integer>();

    /**
     * Gets the scale value.
     * @return Scale value.
     */
    public double getScale() {
        return scale;
    }
    
    /**
     * Sets the scale value.
     * @param scale Scale value.
     */
    public void setScale(double scale) {
        this.scale = scale;
    }
    
    /**
     * Gets the thumbnail size.
     * @return Thumbnail size.
     */
    public int getThumbnailSize() {
        return thumbnailSize;
    }
    
    /**
     * Sets the thumbnail size.
     * @param thumbnailSize Thumbnail size.
     */
    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }
    
    /**
     * Gets the main window x-coordinate.
     * 
     * @return Main window x-coordinate.
     */
    public int getWindowX() {
        return windowRect.x;
    }
    
    /**
     * Sets the main window x-coordinate.
     * 
     * @param x Main window x-coordinate.
     */
    public void setWindowX(int x) {
        // The window setters change this config's own rectangle. The Rectangle constructor copies
        // the default size into its own fields, so the shared constant stays unchanged. No value
        // is range-checked.
        windowRect.x = x;
    }
    
    /**
     * Gets the main window y-coordinate.
     * 
     * @return Main window y-coordinate.
     */
    public int getWindowY() {
        return windowRect.y;
    }
    
    /**
     * Sets the main window y-coordinate.
     * 
     * @param y Main window y-coordinate.
     */
    public void setWindowY(int y) {
        windowRect.y = y;
    }
    
    /**
     * Gets the main window width.
     * 
     * @return Main window width.
     */
    public int getWindowWidth() {
        return windowRect.width;
    }
    
    /**
     * Sets the main window width.
     * 
     * @param width Main window width.
     */
    public void setWindowWidth(int width) {
        windowRect.width = width;
    }
    
    /**
     * Gets the main window height.
     * 
     * @return Main window height.
     */
    public int getWindowHeight() {
        return windowRect.height;
    }
    
    /**
     * Sets the main window height.
     * 
     * @param height Main window height.
     */
    public void setWindowHeight(int height) {
        windowRect.height = height;
    }

    public String getLastFilePath() {
        return lastFilePath;
    }

    public void setLastFilePath(String lastFilePath) {
        this.lastFilePath = lastFilePath;
    }
    
    /**
     * Returns the last file if it still exists. Otherwise it falls back to the user's home
     * directory.
     */
    public File getDefaultFile() {
        if(lastFilePath != null) {
            File lastFile = new File(lastFilePath);
            if(lastFile.exists()) {
                return lastFile;
            }
        }
        return new File(System.getProperty("user.home"));
    }

    public List<RecentFile> getRecentFiles() {
        return recentFiles;
    }

    /**
     * The list is kept as given and not trimmed. addRecentFile changes it, so it must allow add
     * and remove.
     */
    public void setRecentFiles(List<RecentFile> recentFiles) {
        this.recentFiles = recentFiles;
    }
    
    /**
     * Moves the path to the end, newest last, and drops index 0 when more than four entries
     * remain. Duplicates are found through RecentFile.equals. For example, adding b to [a,b,c,d]
     * gives [a,c,d,b], and then adding e gives [c,d,b,e]. Only one entry is dropped per call, so
     * an oversized list set from outside shrinks by one each time.
     */
    public void addRecentFile(String path) {
        RecentFile recentFile = new RecentFile();
        recentFile.setCreateTime(System.currentTimeMillis());
        recentFile.setPath(path);
        if(recentFiles.contains(recentFile)) {
            recentFiles.remove(recentFile);
        }
        recentFiles.add(recentFile);
        if(recentFiles.size() > MAX_RECENT_FILES) {
            recentFiles.remove(0);
        }
    }

    public List<Integer> getRecentColors() {
        return recentColors;
    }

    /**
     * The list is stored as given, with no copy or size limit.
     */
    public void setRecentColors(List<Integer> recentColor) {
        this.recentColors = recentColor;
    }    
}
