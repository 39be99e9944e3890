/*
 * Shows the device file system as a list page and lets the user move through it, pick a folder or
 * a file for a form, or copy, rename, delete and inspect entries. The constructor sets `mode` (0
 * full browser, 1 folder picker, 2 file picker for a form field), the start directory and the
 * menu. `show` and `navigate` go through `load`, which starts a `Worker` with code 20.
 * `listDirectory` then fills the page and updates `location`, which every path helper builds on.
 * Paste, rename and delete also run on `Worker`s. They share the clipboard fields and
 * `renameArgs`, and `exit` stores the last location in the static `lastPath`.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FileBrowser
  extends View
{
  /**
   * Soft keys shown while the rename form is open. The cancel key also serves as the back key on
   * the attributes page.
   */
  private ExtendedCommand renameOkCommand = null;
  private ExtendedCommand renameCancelCommand = null;
  /**
   * Holds `{newName, fullPath}` from the rename form. It must be set before the `Worker` with code
   * 6 starts, because `rename` reads it without a null check.
   */
  private Object renameArgs = null;
  /**
   * Clipboard for copy and paste: the full source path and the bare file name. Nothing clears them
   * after a paste, so the same file can be pasted again into other folders.
   */
  private String copySourcePath = null;
  private String copySourceName = null;
  /**
   * Shared by all instances. `exit` writes the location here, and a mode 0, kind 0 browser starts
   * from it next time.
   */
  public static String lastPath = "/";
  /**
   * 0 means browse with the full menu, 1 means choose a folder, 2 means choose a file for the
   * parent page's field. `kind` 1 restricts the view to saved pages.
   */
  private byte mode = 0;
  private byte kind = 0;
  /**
   * Root entries in the same `{label, path, flags}` form as list items. They are built once per
   * browser and appended to the root listing.
   */
  private Vector roots;
  
  /**
   * The start directory depends on `mode` and `kind`. Mode 0 kind 0 resumes `lastPath`, and any
   * unmatched combination stays at "/". Menus differ by mode: mode 0 builds its own menu, in which
   * the open item appears only when files can be opened or saved pages are shown, while modes 1
   * and 2 use `buildMenu`.
   */
  public FileBrowser(GameState browser, PageView owner, int mode, int kind)
  {
    super(browser, owner);
    this.mode = ((byte)mode);
    this.kind = ((byte)kind);
    this.location = "/";
    if (this.mode == 0)
    {
      if (this.kind == 0) {
        this.location = lastPath;
      } else if (this.kind == 1) {
        this.location = FileHandler.savedPagesDirectory;
      }
      this.leftCommand = new ExtendedCommand(StringTable.getString(3), (short)-1);
      this.rightCommand = new ExtendedCommand(StringTable.getString(8), (short)-1);
      
      this.renameOkCommand = new ExtendedCommand(StringTable.getString(28), (short)-1);
      this.renameCancelCommand = new ExtendedCommand(StringTable.getString(112), (short)-1);
      this.menu = new Menu(10, -121, this.app);
      if ((GameState.canOpenFiles()) || (this.kind == 1)) {
        this.menu.addItem(StringTable.getString(4), (byte)104, null);
      }
      this.menu.addItem(StringTable.getString(18), (byte)21, null);
      this.menu.addItem(StringTable.getString(2), (byte)23, null);
      this.menu.addItem(StringTable.getString(457), (byte)24, null);
      this.menu.addItem(StringTable.getString(459), (byte)25, null);
      this.menu.addItem(StringTable.getString(400), (byte)3, null);
      this.menu.addItem(StringTable.getString(332), (byte)101, null);
      setCommands(this.leftCommand, this.rightCommand);
    }
    else if (this.mode == 1)
    {
      if (this.kind == 0) {
        this.location = FileHandler.defaultDirectory;
      } else if (this.kind == 1) {
        this.location = FileHandler.savedPagesDirectory;
      }
      this.leftCommand = new ExtendedCommand(StringTable.getString(3), (short)-1);
      this.rightCommand = new ExtendedCommand(StringTable.getString(8), (short)-1);
      buildMenu(1);
      setCommands(this.leftCommand, this.rightCommand);
    }
    else if (this.mode == 2)
    {
      this.location = FileHandler.defaultDirectory;
      this.leftCommand = new ExtendedCommand(StringTable.getString(3), (short)-1);
      this.rightCommand = new ExtendedCommand(StringTable.getString(8), (short)-1);
      buildMenu(2);
      setCommands(this.leftCommand, this.rightCommand);
    }
    this.roots = buildRoots();
  }
  
  /**
   * At the root there is no menu key, because only the right key, which exits there, is offered.
   * Elsewhere both soft keys are shown.
   */
  public final void setCommands(ExtendedCommand left, ExtendedCommand right)
  {
    if (isRoot()) {
      this.screen.setSoftKeys(null, right);
    } else {
      this.screen.setSoftKeys(left, right);
    }
  }
  
  public final void show(Entity page)
  {
    load(page, this.location);
  }
  
  private final boolean isRoot()
  {
    return "/".equals(this.location);
  }
  
  /**
   * A null page gets a fresh `Entity`. The page is set as the screen document right away, without
   * waiting for the `Worker` started with code 20 to finish.
   */
  private void load(Entity page, String path)
  {
    if (page == null) {
      page = Entity.create();
    }
    new Worker(20, new Object[] { this, page, path }).start();
    
    this.screen.setDocument(page);
  }
  
  /**
   * Lists `path` into `page`, with "/" meaning the device roots. If the directory can't be opened
   * or listed, `path` falls back to "/", so a broken folder shows the roots instead. If even the
   * roots fail, a message is shown and the view exits. The listing runs only after `location` has
   * taken its final value, so the `isRoot` check below matches the path actually listed.
   */
  public final void listDirectory(Entity page, String path)
  {
    String[] entries = null;
    FileEntry directory = null;
    try
    {
      if (!"/".equals(path))
      {
        // The value 3 is passed as the open mode here and in every other `FileEntry.open` call on
        // a real path.
        directory = FileEntry.open(path, 3);
        try
        {
          if (directory != null) {
            entries = directory.list();
          }
        }
        catch (Exception e)
        {
          path = "/";
        }
        if (entries == null) {
          path = "/";
        }
      }
      if ("/".equals(path))
      {
        FileEntry rootEntry;
        // `FileEntry.open(null, -1)` yields an entry whose `listRoots` gives the top-level names.
        // A null entry leaves `entries` null, which leads to the error branch below.
        entries = (rootEntry = FileEntry.open(null, -1)) != null ? rootEntry.listRoots() : null;
      }
      if (entries == null)
      {
        if (!GameState.hasFilePermission()) {
          this.app.showMessage(StringTable.getString(84) + StringTable.getString(478));
        } else {
          this.app.showFailure();
        }
        exit();
        return;
      }
      // `location` changes only after a listing succeeded or fell back to the roots, so a failed
      // navigation leaves no half-updated path.
      this.location = path;
      if (page == null) {
        page = Entity.create();
      }
      page.setMode(1);
      page.setName("ext:fls");
      page.enableOption(10);
      page.enableOption(9);
      page.enableOption(15);
      page.options |= 0x8;
      page.setStyle(2);
      page.begin();
      page.resetLayout();
      // Each row spans the screen minus both margins, and its height is the default font height
      // plus 4. For example, a 240-pixel screen with margin 2 and a 14-pixel font gives rows 236
      // by 18.
      int width = GameState.screenWidth - (page.margin << 1);
      int height = FontUtil.fontHeight(GameState.defaultFont);
      height += 4;
      page.offset = 0;
      if (!isRoot())
      {
        // The "..." row is a directory-type item whose second byte is 3, not the 1 of normal
        // directories. `openSelected` and `paintItem` test that byte with `hasFlag(…, 2)` to treat
        // the row as "go up".
        PageView.addItem(page, 57, width, height, new Object[] { "...", "...", new byte[] { 1, 3 } });
      }
      else
      {
        for (int i = 0; i < this.roots.size(); i++) {
          PageView.addItem(page, 57, width, height, (Object[])this.roots.elementAt(i));
        }
      }
      if (this.kind == 1)
      {
        // Saved pages mode shows only directories and ".uhtml" files. Any name with a '/' before
        // its last character is skipped, as in the listing below.
        for (int i = 0; (entries != null) && (i < entries.length); i++)
        {
          String name = entries[i];
          boolean isFile = !name.endsWith("/");
          if (((isFile) && (!name.endsWith(".uhtml"))) || (name.indexOf('/', 0) >= 0) && (name.indexOf('/', 0) < name.length() - 1)) {
            continue;
          }
          // A directory name loses its trailing '/' for display, so "Pages/" shows as "Pages".
          // Both the label and the navigation name get the trimmed form.
          String label = !isFile ? name.substring(0, name.length() - 1) : name;
          PageView.addItem(page, 57, width, height, new Object[] { label, label, new byte[] { isFile ? (byte)0 : (byte)1, isFile ? (byte)0 : (byte)1 } });
        }
      }
      else
      {
        // first pass lists directories, second pass lists files
        for (int pass = 0; pass < 2; pass++) {
          for (int i = 0; (entries != null) && (i < entries.length); i++)
          {
            String name = entries[i];
            boolean isFile = !name.endsWith("/");
            // A name passes only when its kind matches the pass (directories on pass 0, files on
            // pass 1) and it has no '/' except possibly at its end. For example, "a/b" is skipped,
            // while "a/" is kept as directory "a".
            if (((!isFile) || (pass != 0)) && ((isFile) || (pass != 1)) && ((name.indexOf('/', 0) < 0) || (name.indexOf('/', 0) >= name.length() - 1)))
            {
              if (!isFile) {
                name = name.substring(0, name.length() - 1);
              }
              String label = name;
              PageView.addItem(page, 57, width, height, new Object[] { label, label, new byte[] { isFile ? (byte)0 : (byte)1, isFile ? (byte)0 : (byte)1 } });
            }
          }
        }
      }
      page.layoutList();
      page.end();
      page.focus(true, -1);
      setCommands(this.leftCommand, this.rightCommand);
    }
    catch (Exception e)
    {
      exit();
      if (e.toString().toLowerCase().indexOf("securityexception") != -1) {
        this.app.showMessage(StringTable.getString(84) + StringTable.getString(478));
      } else {
        this.app.showFailure();
      }
    }
    finally
    {
      // The screen is repainted and the directory connection closed on every outcome, including
      // early exit. Close errors are ignored.
      this.screen.repaint();
      try
      {
        if ((directory != null) && (!directory.isClosed())) {
          directory.closeConnection();
        }
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * The left key opens the popup menu. The right key first closes an open popup, then moves up one
   * folder, and only at the root leaves the browser.
   */
  public final void commandAction(ExtendedCommand command)
  {
    if (command == null) {
      return;
    }
    if (command == this.leftCommand)
    {
      this.screen.popup.show(this.screen);
      this.screen.repaint();
      return;
    }
    if (command == this.rightCommand)
    {
      if ((this.screen.popup != null) && (this.screen.popup.state == 1))
      {
        this.screen.popup.dismiss();
        this.screen.repaint();
      }
      else if (!isRoot())
      {
        navigate(null);
      }
      else
      {
        exit();
        this.app.refresh();
      }
    }
    else if (command == this.renameCancelCommand)
    {
      // Cancel restores the browsing keys. It serves both the rename form and the attributes page.
      setCommands(this.leftCommand, this.rightCommand);
      this.screen.resetInput((byte)-1);
    }
    else if (command == this.renameOkCommand)
    {
      Entity page = this.screen.getDocument();
      String[][] values = page.form.getValues();
      // The rename form is accepted only when row 0 of the form values holds the field names "n"
      // and "h" in that order, and row 1 holds both values. The new name and the full old path are
      // then handed to the `Worker` with code 6 through `renameArgs`.
      if ((page.name.equals("ext:fls-rename")) && (values != null) && (values[0][0] != null) && (values[0][0].equals("n"))
          && (values[0][1] != null) && (values[0][1].equals("h")) && (values[1][0] != null) && (values[1][1] != null))
      {
        String newName = values[1][0];
        String target = values[1][1];
        
        this.renameArgs = new String[] { newName, target };
        new Worker(6, this).start();
      }
    }
    else if ((command != null) && (this.screen != null))
    {
      this.screen.onCommand(command);
    }
  }
  
  /**
   * Every way out of the browser passes through here, so `lastPath` always reflects the last
   * listed folder.
   */
  public final void exit()
  {
    lastPath = this.location;
    this.screen.goBack();
  }
  
  private boolean hasSelection()
  {
    Entity page = this.screen.getDocument();
    if ((page.focusedBlock != null) && (page.focusedIndex != -1)) {
      return true;
    }
    return false;
  }
  
  /**
   * The result is `location` plus the item name. This relies on `location` ending in '/', which
   * `navigate` ensures for paths it builds.
   */
  private String selectedPath()
  {
    return this.location + selectedName();
  }
  
  private String selectedName()
  {
    Object[] item = (Object[])itemFor(selectedItemData());
    return (String)item[0];
  }
  
  /**
   * Menu, key and list actions all funnel through here. The delete, rename, attributes and pick
   * actions (21, 24, 25, 102) first require a focused item that is not the "..." row.
   */
  public final void menuAction(byte action)
  {
    switch (action)
    {
    case 1: 
      // Action 1 behaves like pressing key 8, which opens the focused entry.
      keyPressed(8, new int[1]);
      return;
    case 3: 
      if (!hasClipboard())
      {
        this.app.showMessage(StringTable.getString(468));
        
        return;
      }
      // Pasting needs a prior copy. The `Worker` with code 5 starts only when the clipboard holds
      // a name.
      new Worker(5, this).start();
      return;
    case 21: 
      if (!hasSelection()) {
        return;
      }
      if (!isRegularEntry()) {
        return;
      }
      // The `Worker` with code 7 is started only when `screen.confirm` returns false. Otherwise
      // control falls out of the switch.
      if (!this.screen.confirm((byte)-121, action, (Object)null))
      {
        new Worker(7, this).start();
        return;
      }
      break;
    case 23: 
    {
      // Directories, roots and "..." carry a second byte of 1 or 3, and files carry 0. The
      // `hasFlag(flags, 1)` test therefore leaves only file entries copyable, and copying anything
      // else shows a failure.
      int flags = selectedFlags();
      int copyable = 0;
      if (flags == -1) {
        copyable = 0;
      }
      if (!FontUtil.hasFlag(flags, 1)) {
        copyable = 1;
      }
      if (copyable != 0)
      {
        this.copySourcePath = selectedPath();
        this.copySourceName = selectedName();
        
        this.app.showMessage(StringTable.getString(467));
        return;
      }
      this.app.showFailure();
      return;
    }
    case 24: 
    {
      if (!hasSelection()) {
        return;
      }
      if (!isRegularEntry()) {
        return;
      }
      // Builds a form with text field "n", filled with the current name and limited to 512
      // characters, and hidden field "h" holding the full path. The OK handler in `commandAction`
      // checks for exactly these names.
      Entity page = Entity.create();
      try
      {
        page.setName("ext:fls-rename");
        page.setMode(1);
        page.begin();
        page.resetLayout();
        page.setTitle(StringTable.getString(457));
        page.appendText(selectedPath().toCharArray());
        page.newParagraph();
        page.addTextField(0, "n", null, selectedName(), GameState.defaultFont, 4, 512, -1, 2, 1, false);
        page.addHidden(FontUtil.toBytes("h"), null, FontUtil.toBytes(selectedPath()), 0);
        
        page.focus(true, -1);
        
        page.endSpan();
        page.end();
        this.screen.setDocument(page);
        
        // The soft keys switch to OK and cancel, so the OK press reaches the `renameOkCommand`
        // branch of `commandAction`.
        this.screen.setSoftKeys(this.renameOkCommand, this.renameCancelCommand);
      }
      catch (Exception e)
      {
        return;
      }
      finally
      {
        this.screen.repaint();
      }
      return;
    }
    case 25: 
    {
      if (!hasSelection()) {
        return;
      }
      if (!isRegularEntry()) {
        return;
      }
      Entity page;
      (page = Entity.create()).setMode(1);
      FileEntry entry = null;
      try
      {
        page.setName("ext:fls-attribute");
        page.begin();
        page.resetLayout();
        page.setTitle(StringTable.getString(459));
        
        page.setStyle(3, 1602765);
        page.beginSpan();
        page.appendText(FontUtil.join(StringTable.getString(466), ":").toCharArray());
        page.endSpan();
        
        page.appendText(selectedName().toCharArray());
        page.newParagraph();
        page.setStyle(3, 1602765);
        page.beginSpan();
        page.appendText(FontUtil.join(StringTable.getString(460), ":").toCharArray());
        page.endSpan();
        
        page.appendText(this.location.toCharArray());
        page.newParagraph();
        entry = FileEntry.open(selectedPath(), 3);
        page.setStyle(3, 6535423);
        page.beginSpan();
        page.appendText(FontUtil.join(StringTable.getString(461), ":").toCharArray());
        page.endSpan();
        
        // Directories report `directorySize` and files `size`. Each value is formatted with
        // `FontUtil.formatSize`.
        page.appendText(FontUtil.formatSize(entry.isDirectory() ? entry.directorySize() : entry.size()).toCharArray());
        page.lineBreak();
        page.appendText(FontUtil.join(StringTable.getString(462), ":").toCharArray());
        
        page.appendText(FontUtil.formatTime(-1, entry.lastModified()).toCharArray());
        page.lineBreak();
        page.appendText(FontUtil.join(StringTable.getString(463), ":").toCharArray());
        page.appendText((entry.canRead() ? StringTable.getString(145) : StringTable.getString(146)).toCharArray());
        page.newParagraph();
        page.appendText(FontUtil.join(StringTable.getString(464), ":").toCharArray());
        page.appendText((entry.canWrite() ? StringTable.getString(145) : StringTable.getString(146)).toCharArray());
        page.newParagraph();
        page.appendText(FontUtil.join(StringTable.getString(465), ":").toCharArray());
        page.appendText((entry.isHidden() ? StringTable.getString(145) : StringTable.getString(146)).toCharArray());
        page.newParagraph();
        page.endSpan();
        page.end();
        this.screen.setDocument(page);
        
        // Only a back key is offered, reusing the rename cancel command to return to the listing.
        this.screen.setSoftKeys(null, this.renameCancelCommand);
      }
      catch (Exception e)
      {
        return;
      }
      finally
      {
        try
        {
          if ((entry != null) && (!entry.isClosed())) {
            entry.closeConnection();
          }
        }
        catch (Exception e) {}
        this.screen.repaint();
      }
      return;
    }
    case 100: 
      // In folder-picker mode the current folder is passed to the parent view. It also becomes the
      // new default for that kind: the general directory for kind 0, the saved-pages directory for
      // kind 1.
      if (this.mode == 1)
      {
        this.screen.parent.onFolderChosen(this.location);
        exit();
        if (this.kind == 0) {
          FileHandler.defaultDirectory = this.location;
        } else if (this.kind == 1) {
          FileHandler.savedPagesDirectory = this.location;
        }
      }
      this.app.refresh();
      return;
    case 101: 
      exit();
      this.app.refresh();
      return;
    case 102: 
    {
      if (!hasSelection()) {
        return;
      }
      if (!isRegularEntry()) {
        return;
      }
      int flags;
      // A selection counts as a file only when its second flag byte lacks bit 1, which leaves out
      // directories, roots and "...".
      boolean isFile = (flags = selectedFlags()) == -1 ? false : !FontUtil.hasFlag(flags, 1);
      
      if (!isFile) {
        return;
      }
      if (this.mode == 2) {
        if (this.app != null)
        {
          Entity page = this.screen.parent.getDocument();
          String accept = page.getAccept();
          int maxSize = page.getMaxSize();
          String file = selectedPath();
          // `fileSize` returns -1 on error, so an unreadable size never exceeds a set limit. For
          // example, with `maxSize` 100000 and a 150000-byte file, the size alert is shown instead
          // of filling the field.
          if ((maxSize != -1) && (maxSize < fileSize(file)))
          {
            this.screen.alert(new String[] { FontUtil.join(StringTable.getString(155), FontUtil.formatSize(maxSize)) });
          }
          else if ((FontUtil.hasText(accept)) && (FontUtil.indexOfToken(accept, FileEntry.extension(file).substring(1), 0) == -1))
          {
            this.screen.alert(new String[] { StringTable.getString(156) });
          }
          else
          {
            // Only a file that passes both checks is written into the parent field. Its folder
            // then becomes the new default directory.
            page.setValue(file.toCharArray());
            FileHandler.defaultDirectory = this.location;
            exit();
          }
        }
        else
        {
          exit();
        }
      }
      this.app.refresh();
      return;
    }
    case 103: 
      // Clears the parent's current field instead of choosing a file, then leaves.
      if (this.app != null) {
        this.app.currentField().setText("");
      }
      exit();
      return;
    case 104: 
      openSelected();
      break;
    default: 
      break;
    }
  }
  
  /**
   * The folder is reloaded by `navigate("")` on success and on failure alike, so the list shows
   * whatever the copy left behind.
   */
  public final void paste()
  {
    if (copyFile())
    {
      navigate("");
      this.app.showSuccess();
    }
    else
    {
      navigate("");
      this.app.showFailure();
    }
  }
  
  public final boolean hasClipboard()
  {
    if ((this.copySourceName != null) && (this.copySourceName.length() > 0)) {
      return true;
    }
    return false;
  }
  
  /**
   * Streams a file or an in-memory photo to output. An error goes to the caller, so a failed copy
   * fails the upload. The copy stops as soon as progress reports it is no longer active.
   */
  public static final void copyToStream(String path, OutputStream output, ProgressListener progress, Entity page, int index, int total, boolean fromPhotos)
    throws IOException
  {
    FileEntry entry = null;
    ByteArrayInputStream byteInput = null;
    InputStream input = null;
    int written = 0;
    long lastUpdate = 0L;
    byte[] data = null;
    try
    {
      if (fromPhotos)
      {
        if ((page != null) && (page.photos != null))
        {
          int photoIndex = Integer.parseInt(path.substring("photo://UC_Photo_".length(), path.indexOf(".png")));
          data = (byte[])page.photos.elementAt(photoIndex);
        }
        if (data != null)
        {
          byteInput = new ByteArrayInputStream(data);
          input = new DataInputStream(byteInput);
        }
      }
      else if ((!(entry = FileEntry.open(path, 3)).isDirectory()) && (entry.exists()))
      {
        input = entry.openInput();
      }
      if (input != null)
      {
        // Copies in 10240-byte chunks. The loop checks `progress.isActive()` after each read, so a
        // cancelled transfer stops without writing the chunk already read.
        byte[] buffer = new byte[10240];
        StringBuffer status = new StringBuffer(StringTable.getString(95));
        long length = fromPhotos ? data.length : entry.size();
        int read;
        while (((read = input.read(buffer)) != -1) && (progress.isActive()))
        {
          output.write(buffer, 0, read);
          written += read;
          // update the progress text at most once per second
          if (System.currentTimeMillis() - lastUpdate > 1000L)
          {
            // The buffer is cut back to the fixed prefix each time, so only one status line is
            // kept. For example, with `total` 3 and `index` 0, " [1/3] " is added before
            // "written/length".
            status.setLength(StringTable.getString(95).length());
            if (total > 1) {
              status.append(" [").append(index + 1).append('/').append(total).append("] ");
            }
            status.append(FontUtil.formatSize(written)).append('/').append(FontUtil.formatSize(length));
            String text = status.toString();
            if (progress.isActive()) {
              progress.showStatus(text);
            }
            lastUpdate = System.currentTimeMillis();
          }
        }
        FontUtil.releaseMemory();
      }
    }
    finally
    {
      if (input != null) {
        try
        {
          input.close();
        }
        catch (Exception e) {}
      }
      if (byteInput != null) {
        try
        {
          byteInput.close();
        }
        catch (IOException e) {}
      }
      if ((entry != null) && (!entry.isClosed())) {
        try
        {
          entry.closeConnection();
        }
        catch (Exception e) {}
      }
    }
  }
  
  /**
   * Copies the clipboard file into the current folder under its original name. The copy is refused
   * when the clipboard is empty or the view is at the root, where no writable folder is shown.
   */
  private final boolean copyFile()
  {
    if ((this.copySourceName == null) || (this.copySourceName.length() == 0)) {
      return false;
    }
    if (isRoot()) {
      return false;
    }
    FileEntry source = null;
    FileEntry target = null;
    OutputStream output = null;
    InputStream input = null;
    try
    {
      target = FileEntry.open(this.location + this.copySourceName, 3);
      source = FileEntry.open(this.copySourcePath, 3);
      // The target is created only when missing. An existing file of that name is opened for
      // output as it is.
      if (!target.exists()) {
        target.create();
      }
      input = source.openInput();
      output = target.openOutput();
      byte[] buffer = new byte[1024];
      int read = 0;
      while ((read = input.read(buffer, 0, buffer.length)) > 0) {
        output.write(buffer, 0, read);
      }
      // Both streams are closed before reporting success, so a close failure also makes the copy
      // return false. The `finally` block closes them again, ignoring errors.
      input.close();
      
      output.close();
      
      return true;
    }
    catch (Exception e) {}
    finally
    {
      try
      {
        if (input != null) {
          input.close();
        }
      }
      catch (Exception e) {}
      try
      {
        if (output != null) {
          output.close();
        }
      }
      catch (Exception e) {}
      try
      {
        if ((source != null) && (!source.isClosed())) {
          source.closeConnection();
        }
      }
      catch (Exception e) {}
      try
      {
        if ((target != null) && (!target.isClosed())) {
          target.closeConnection();
        }
      }
      catch (Exception e) {}
    }
    return false;
  }
  
  /**
   * `renameArgs` holds `{newName, fullPath}`, set by the rename OK handler in `commandAction`, and
   * is passed here as `(path, newName)`.
   */
  public final void rename()
  {
    String[] args;
    if (renameFile((args = (String[])this.renameArgs)[1], args[0]))
    {
      navigate("");
      this.app.showSuccess();
    }
    else
    {
      navigate("");
      this.app.showFailure();
    }
  }
  
  public static boolean renameFile(String path, String newName)
  {
    boolean renamed = false;
    FileEntry entry = null;
    try
    {
      // An empty path or name fails without opening anything. Names longer than 200 characters are
      // cut to their first 200.
      if ((!FontUtil.hasText(path)) || (!FontUtil.hasText(newName))) {
        return false;
      }
      if (newName.length() > 200) {
        newName = newName.substring(0, 200);
      }
      (entry = FileEntry.open(path, 3)).rename(newName);
      renamed = true;
    }
    catch (Exception e)
    {
      renamed = false;
    }
    finally
    {
      try
      {
        if ((entry != null) && (!entry.isClosed())) {
          entry.closeConnection();
        }
      }
      catch (Exception e) {}
    }
    return renamed;
  }
  
  /**
   * `selectedPath()` is read when this runs, so the focus must still rest on the confirmed entry.
   */
  public final void delete()
  {
    if (deleteFile(selectedPath()))
    {
      navigate("");
      this.app.showSuccess();
    }
    else
    {
      navigate("");
      this.app.showFailure();
    }
  }
  
  /**
   * Success is assumed unless opening or deleting throws. A close error after deletion does not
   * change the result.
   */
  public static boolean deleteFile(String path)
  {
    boolean deleted = true;
    FileEntry entry = null;
    try
    {
      (entry = FileEntry.open(path, 3)).delete();
    }
    catch (Exception e)
    {
      deleted = false;
    }
    finally
    {
      try
      {
        if ((entry != null) && (!entry.isClosed())) {
          entry.closeConnection();
        }
      }
      catch (Exception e) {}
    }
    return deleted;
  }
  
  /**
   * An open popup or dialog takes every key first. Otherwise -8 deletes, -7 and -6 act as the
   * right and left soft keys, and 8 or 53 open the focused entry. Any key not consumed goes to the
   * screen's own handler, for example for scrolling.
   */
  public final void keyPressed(int key, int[] extra)
  {
    if ((this.screen.popup != null) && (this.screen.popup.state == 1))
    {
      this.screen.popup.handleKey(key);
      return;
    }
    if ((this.screen.dialog != null) && (this.screen.dialog.state == 1))
    {
      this.screen.dialog.handleKey(key);
      return;
    }
    switch (key)
    {
    case -8: 
      menuAction((byte)21);
      this.app.refresh();
      return;
    case -7: 
      commandAction(this.screen.rightSoftKey());
      return;
    case -6: 
      commandAction(this.screen.leftSoftKey());
      return;
    case 8: 
    case 53: 
      // `openSelected` returns false only for a focused item that is not a file-list row. Only
      // then does key 8 or 53 reach the screen.
      if (openSelected()) {
        return;
      }
      break;
    }
    this.screen.onKey(key, extra);
  }
  
  /**
   * False for no selection and for the "..." row, whose second flag byte is 3. True for files,
   * directories and roots.
   */
  public final boolean isRegularEntry()
  {
    int flags;
    if ((flags = selectedFlags()) == -1) {
      return false;
    }
    return !FontUtil.hasFlag(flags, 2);
  }
  
  private final int selectedFlags()
  {
    // The second byte of the item's flag array. It is 0 for files, 1 for directories and roots,
    // and 3 for "...".
    return ((byte[])((Object[])itemFor(selectedItemData()))[2])[1];
  }
  
  /**
   * Returns null when nothing is focused, when the index is out of range or when the item is
   * hidden. A focused item is either a raw `byte[]` or a `Tile` whose `data` holds the bytes.
   */
  private byte[] selectedItemData()
  {
    Entity page = this.screen.getDocument();
    Tile block = page.focusedBlock;
    int index = page.focusedIndex;
    if ((block == null) || (index < 0) || (index >= block.count) || (!page.isVisible(block, index))) {
      return null;
    }
    byte[] data = null;
    if (block != null) {
      if (index != -1) {
        data = block.items[index] instanceof byte[] ? (byte[])block.items[index] : ((Tile)block.items[index]).data;
      }
    }
    return data;
  }
  
  /**
   * `Tile.indexOf` reads the position stored under `PageView.itemKey` in the item bytes. That
   * position selects the `{label, name, flags}` array in `page.items`.
   */
  private Object itemFor(byte[] data)
  {
    Entity page = this.screen.getDocument();
    int index = Tile.indexOf(data, PageView.itemKey, 0);
    
    return page.items.elementAt(index);
  }
  
  /**
   * With no focused item it returns true, so the key is swallowed. Items whose type byte is not 57
   * return false. Directories are entered, and "..." goes up. A file is chosen in picker modes, or
   * handed to `FileHandler` in browse mode when opening is allowed.
   */
  private boolean openSelected()
  {
    byte[] data;
    if ((data = selectedItemData()) == null) {
      return true;
    }
    if (data[0] != 57) {
      return false;
    }
    Object[] item;
    byte[] flags;
    if ((flags = (byte[])(item = (Object[])itemFor(data))[2])[0] == 1)
    {
      if (FontUtil.hasFlag(flags[1], 2)) {
        navigate(null);
      } else {
        navigate((String)item[1]);
      }
    }
    else if (flags[0] == 0) {
      if (this.mode == 1)
      {
        menuAction((byte)100);
      }
      else if (this.mode == 2)
      {
        menuAction((byte)102);
      }
      else if ((this.mode == 0) && ((GameState.canOpenFiles()) || (this.kind == 1)))
      {
        new FileHandler(this.app).handle(selectedPath(), this);
      }
    }
    return true;
  }
  
  /**
   * A null `name` moves to the parent, "" reloads the current folder, and any other name is
   * appended with a trailing '/'. For example, `location` "E:/Docs/" with "Work" loads
   * "E:/Docs/Work/".
   */
  private void navigate(String name)
  {
    StringBuffer target = new StringBuffer(30);
    if (name == null)
    {
      if (isRoot()) {
        return;
      }
      target.append(parentPath(this.location));
    }
    else
    {
      target.append(this.location).append(name);
      if ((!"".equals(name)) && (!name.endsWith("/"))) {
        target.append('/');
      }
    }
    load(null, target.toString());
    this.screen.repaint();
  }
  
  /**
   * Finds the second '/' from the end and keeps everything up to it. For "/a/b/", the '/' at index
   * 4 counts once, the one at index 2 becomes the cut, and the result is "/a/".
   */
  private static String parentPath(String path)
  {
    String parent = path;
    int cut = 0;
    for (int i = path.length() - 1; i >= 0; i--) {
      if (path.charAt(i) == '/') {
        if (cut == 1)
        {
          cut = i;
          break;
        }
        cut++;
      }
    }
    if (cut >= 0) {
      parent = parent.substring(0, cut + 1);
    }
    return parent;
  }
  
  /**
   * Draws one list row: an icon chosen by the item's type and flag bytes, then the name clipped
   * with "...". The icon is 15 pixels high and centred in the row, so a row height of 19 puts it 2
   * pixels below `y`.
   */
  public static boolean paintItem(GraphicsWrapper painter, Entity page, byte[] data, Object entry)
  {
    int x = Tile.getFirst(data, 1);
    int y = Tile.getSecond(data, 1) + 2;
    int width = Tile.getFirst(data, 5);
    int height = Tile.getSecond(data, 5);
    
    int iconSize = 15;
    int iconY = y + (height - iconSize >> 1);
    Object[] fields;
    String name = (String)(fields = (Object[])entry)[0];
    byte[] flags = (byte[])fields[2];
    
    Image icon = null;
    if (flags[0] == 1)
    {
      if (FontUtil.hasFlag(flags[1], 2)) {
        icon = FontUtil.loadImage("27");
      } else {
        icon = FontUtil.loadImage("26");
      }
    }
    else if (flags[0] == 0) {
      icon = FontUtil.loadImage("28");
    }
    if (icon != null) {
      painter.drawImage(icon, x, iconY, 20);
    }
    painter.setColor(Settings.colors[250]);
    painter.setFont(page.font);
    
    // The text starts 15 pixels right of the row start (13 plus 2) and its width shrinks by the
    // same amount. `paintItem` always returns true.
    painter.drawText(name, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
    
    return true;
  }
  
  /**
   * Type 1 gives the folder-picker menu (accept, close) and type 2 the file-picker menu (select,
   * clear, close). Any other type leaves the new menu empty.
   */
  private final void buildMenu(int type)
  {
    this.menu = new Menu(10, -121, this.app);
    if (type == 1)
    {
      this.menu.addItem(StringTable.getString(28), (byte)100, null);
      this.menu.addItem(StringTable.getString(332), (byte)101, null);
      return;
    }
    if (type == 2)
    {
      this.menu.addItem(StringTable.getString(469), (byte)102, null);
      this.menu.addItem(StringTable.getString(491), (byte)103, null);
      this.menu.addItem(StringTable.getString(332), (byte)101, null);
      return;
    }
  }
  
  /**
   * Builds up to five named shortcut roots. On platform 0, and on platform 3 except model 1, they
   * come from the standard JSR-75 `fileconn.dir.*` system properties. Platform 3 model 1 gets
   * three fixed folders, and other platforms get none. Only slots with a non-null path become
   * entries.
   */
  private static Vector buildRoots()
  {
    Vector rootList = new Vector(5);
    String[] names = new String[5];
    String[] paths = new String[5];
    
    if ((FontUtil.platform == 0) || ((FontUtil.platform == 3) && (FontUtil.platformModel != 1)))
    {
      names[0] = FontUtil.getProperty("fileconn.dir.graphics.name");
      paths[0] = FontUtil.getProperty("fileconn.dir.graphics");
      names[1] = FontUtil.getProperty("fileconn.dir.music.name");
      paths[1] = FontUtil.getProperty("fileconn.dir.music");
      names[2] = FontUtil.getProperty("fileconn.dir.tones.name");
      paths[2] = FontUtil.getProperty("fileconn.dir.tones");
      names[3] = FontUtil.getProperty("fileconn.dir.photos.name");
      paths[3] = FontUtil.getProperty("fileconn.dir.photos");
      names[4] = FontUtil.getProperty("fileconn.dir.videos.name");
      paths[4] = FontUtil.getProperty("fileconn.dir.videos");
      
      String scheme = "file://";
      try
      {
        int[] defaultNames = { 486, 487, 488, 489, 490 };
        for (int i = 0; i < names.length; i++)
        {
          names[i] = lastSegment(names[i]);
          // fall back to built-in names when the property is missing or not localized text
          if ((names[i] == null) || ((names[i] != null) && (names[i].charAt(0) <= '\u0100'))) {
            names[i] = StringTable.getString(defaultNames[i]);
          }
        }
        int length = scheme.length();
        for (int i = 0; i < paths.length; i++) {
          if ((paths[i] != null) && (paths[i].startsWith(scheme))) {
            paths[i] = paths[i].substring(length + 1);
          }
        }
      }
      catch (Exception e) {}
    }
    else if ((FontUtil.platform == 3) && (FontUtil.platformModel == 1))
    {
      names[0] = StringTable.getString(486);
      paths[0] = "Nand/picture/";
      names[1] = StringTable.getString(487);
      paths[1] = "Nand/music/";
      names[2] = StringTable.getString(490);
      paths[2] = "Nand/video/";
    }
    for (int i = 0; i < names.length; i++) {
      if (paths[i] != null) {
        rootList.addElement(new Object[] { names[i], paths[i], new byte[] { 1, 1 } });
      }
    }
    return rootList;
  }
  
  /**
   * Returns the last path segment without a trailing '/'. For example, "/Phone/Images/" becomes
   * "Images". Null or strings of at most one character are returned as they are.
   */
  private static String lastSegment(String path)
  {
    if ((path == null) || (path.length() <= 1)) {
      return path;
    }
    String segment = path;
    try
    {
      if (segment.endsWith("/")) {
        segment = segment.substring(0, segment.length() - 1);
      }
      int slash;
      if (((slash = segment.lastIndexOf('/')) >= 0) && (slash < segment.length())) {
        segment = segment.substring(slash + 1);
      }
    }
    catch (Exception e) {}
    return segment;
  }
  
  /**
   * Gives -1 when the file can't be opened or sized. The connection is closed in every case, even
   * after a successful return.
   */
  private static long fileSize(String path)
  {
    FileEntry entry = null;
    try
    {
      return (entry = FileEntry.open(path, 3)).size();
    }
    catch (Exception e) {}
    finally
    {
      if (entry != null) {
        try
        {
          entry.closeConnection();
        }
        catch (Exception e) {}
      }
    }
    return -1L;
  }
}
