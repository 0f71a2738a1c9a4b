/*
 * Shows a file, multi-file, save or folder chooser and returns the chosen paths as a list, which
 * is empty on cancel. On Windows it starts a PowerShell process that compiles a C# helper for the
 * shell's COM file dialogs, or loads it from a cached DLL. Parameters go in through environment
 * variables, and each result comes back as a stdout line prefixed `PATH:`. A failed helper run
 * switches the rest of the process to AWT `FileDialog` or Swing `JFileChooser`. Every public entry
 * point funnels into `pick`, which stores the last used directory in shared static state that
 * seeds the next dialog.
 */
package renvotor.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import renvotor.core.Dirs;
import renvotor.util.OS;

/**
 * Системні діалоги вибору файлів. На Windows — діалоги IFileDialog/IFileOpenDialog
 * через COM, які показує процес PowerShell, що компілює C#-помічник; інакше
 * або після збою помічника — діалоги AWT/Swing.
 *
 * Параметри передаються помічнику змінними оточення, а сам скрипт — у Base64
 * від UTF-16LE, як того вимагає -EncodedCommand.
 */
final class FilePicker {

    /**
     * Runs via `-EncodedCommand`. If the `TclPicker` type is not loaded yet and no DLL exists at
     * `TCL_DLL`, it compiles the source into that file, falling back to an in-memory compile if
     * writing fails. If the type is still missing, it loads it from the DLL path. Stdout is
     * switched to UTF-8 to match how the Java side decodes it. `$ErrorActionPreference = 'Stop'`
     * makes an uncaught error end the script rather than carry on.
     */
    private static final String SCRIPT = """
            $ErrorActionPreference = 'Stop'
            [Console]::OutputEncoding = [Text.Encoding]::UTF8
            if (-not ('TclPicker' -as [type])) {
              if (-not (Test-Path $env:TCL_DLL)) {
                try { Add-Type -TypeDefinition $env:TCL_SRC -OutputAssembly $env:TCL_DLL -OutputType Library }
                catch { Add-Type -TypeDefinition $env:TCL_SRC }
              }
              if (-not ('TclPicker' -as [type])) { Add-Type -Path $env:TCL_DLL }
            }
            foreach ($p in [TclPicker]::Run($env:TCL_MODE, $env:TCL_TITLE, $env:TCL_DIR, $env:TCL_NAME, $env:TCL_FILTER, $env:TCL_PID)) {
              [Console]::Out.WriteLine('PATH:' + $p)
            }
            exit 0
            """;

    /**
     * In mode `save`, `Run` uses the save dialog; any other mode uses the open dialog, adding
     * folder picking for `folder` and multi-select for `many`. On cancel it returns an empty
     * array. The dialog is owned by a window of the process whose pid comes in `TCL_PID`. For a
     * save name `report.txt`, `dot` is 6, so the filter becomes `*.txt` plus `*.*` with default
     * extension `txt`. For `.env` (`dot` 0) or `file.` (dot last), no filter is set. An open
     * filter `*.png;*.jpg` is shown as `*.png; *.jpg`. The text's hash also names the cached DLL,
     * so editing it forces a recompile.
     */
    private static final String SOURCE = """
using System;
using System.Collections.Generic;
using System.Runtime.InteropServices;

public static class TclPicker {
  [ComImport, Guid("DC1C5A9C-E88A-4dde-A5A1-60F82A20AEF7")] class FileOpenDialogCo { }
  [ComImport, Guid("C0B4E2F3-BA21-4773-8DBA-335EC946EB8B")] class FileSaveDialogCo { }

  [StructLayout(LayoutKind.Sequential, CharSet = CharSet.Unicode)]
  struct Spec { [MarshalAs(UnmanagedType.LPWStr)] public string Name; [MarshalAs(UnmanagedType.LPWStr)] public string Pattern; }

  [ComImport, Guid("43826d1e-e718-42ee-bc55-a1e261c37bfe"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
  interface IShellItem {
    void BindToHandler(IntPtr pbc, ref Guid bhid, ref Guid riid, out IntPtr ppv);
    void GetParent(out IShellItem ppsi);
    void GetDisplayName(uint sigdnName, [MarshalAs(UnmanagedType.LPWStr)] out string ppszName);
    void GetAttributes(uint sfgaoMask, out uint psfgaoAttribs);
    void Compare(IShellItem psi, uint hint, out int piOrder);
  }

  [ComImport, Guid("b63ea76d-1f85-456f-a19c-48159efa858b"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
  interface IShellItemArray {
    void BindToHandler(IntPtr pbc, ref Guid bhid, ref Guid riid, out IntPtr ppvOut);
    void GetPropertyStore(int flags, ref Guid riid, out IntPtr ppv);
    void GetPropertyDescriptionList(IntPtr keyType, ref Guid riid, out IntPtr ppv);
    void GetAttributes(int attribFlags, uint sfgaoMask, out uint psfgaoAttribs);
    void GetCount(out uint pdwNumItems);
    void GetItemAt(uint dwIndex, out IShellItem ppsi);
    void EnumItems(out IntPtr ppenumShellItems);
  }

  [ComImport, Guid("d57c7288-d4ad-4768-be02-9d969532d960"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
  interface IFileOpenDialog {
    [PreserveSig] int Show(IntPtr parent);
    void SetFileTypes(uint cFileTypes, [MarshalAs(UnmanagedType.LPArray)] Spec[] rgFilterSpec);
    void SetFileTypeIndex(uint iFileType);
    void GetFileTypeIndex(out uint piFileType);
    void Advise(IntPtr pfde, out uint pdwCookie);
    void Unadvise(uint dwCookie);
    void SetOptions(uint fos);
    void GetOptions(out uint pfos);
    void SetDefaultFolder(IShellItem psi);
    void SetFolder(IShellItem psi);
    void GetFolder(out IShellItem ppsi);
    void GetCurrentSelection(out IShellItem ppsi);
    void SetFileName([MarshalAs(UnmanagedType.LPWStr)] string pszName);
    void GetFileName([MarshalAs(UnmanagedType.LPWStr)] out string pszName);
    void SetTitle([MarshalAs(UnmanagedType.LPWStr)] string pszTitle);
    void SetOkButtonLabel([MarshalAs(UnmanagedType.LPWStr)] string pszText);
    void SetFileNameLabel([MarshalAs(UnmanagedType.LPWStr)] string pszLabel);
    void GetResult(out IShellItem ppsi);
    void AddPlace(IShellItem psi, int fdap);
    void SetDefaultExtension([MarshalAs(UnmanagedType.LPWStr)] string pszDefaultExtension);
    void Close(int hr);
    void SetClientGuid(ref Guid guid);
    void ClearClientData();
    void SetFilter(IntPtr pFilter);
    void GetResults(out IShellItemArray ppenum);
    void GetSelectedItems(out IShellItemArray ppsai);
  }

  [ComImport, Guid("42f85136-db7e-439c-85f1-e4075d135fc8"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
  interface IFileDialog {
    [PreserveSig] int Show(IntPtr parent);
    void SetFileTypes(uint cFileTypes, [MarshalAs(UnmanagedType.LPArray)] Spec[] rgFilterSpec);
    void SetFileTypeIndex(uint iFileType);
    void GetFileTypeIndex(out uint piFileType);
    void Advise(IntPtr pfde, out uint pdwCookie);
    void Unadvise(uint dwCookie);
    void SetOptions(uint fos);
    void GetOptions(out uint pfos);
    void SetDefaultFolder(IShellItem psi);
    void SetFolder(IShellItem psi);
    void GetFolder(out IShellItem ppsi);
    void GetCurrentSelection(out IShellItem ppsi);
    void SetFileName([MarshalAs(UnmanagedType.LPWStr)] string pszName);
    void GetFileName([MarshalAs(UnmanagedType.LPWStr)] out string pszName);
    void SetTitle([MarshalAs(UnmanagedType.LPWStr)] string pszTitle);
    void SetOkButtonLabel([MarshalAs(UnmanagedType.LPWStr)] string pszText);
    void SetFileNameLabel([MarshalAs(UnmanagedType.LPWStr)] string pszLabel);
    void GetResult(out IShellItem ppsi);
    void AddPlace(IShellItem psi, int fdap);
    void SetDefaultExtension([MarshalAs(UnmanagedType.LPWStr)] string pszDefaultExtension);
    void Close(int hr);
    void SetClientGuid(ref Guid guid);
    void ClearClientData();
    void SetFilter(IntPtr pFilter);
  }

  [DllImport("shell32.dll", CharSet = CharSet.Unicode, PreserveSig = false)]
  static extern void SHCreateItemFromParsingName(string pszPath, IntPtr pbc, ref Guid riid, out IShellItem ppv);

  [DllImport("user32.dll")] static extern IntPtr GetForegroundWindow();
  [DllImport("user32.dll")] static extern uint GetWindowThreadProcessId(IntPtr hWnd, out uint pid);
  [DllImport("user32.dll")] static extern bool IsWindowVisible(IntPtr hWnd);
  delegate bool EnumProc(IntPtr hWnd, IntPtr lParam);
  [DllImport("user32.dll")] static extern bool EnumWindows(EnumProc proc, IntPtr lParam);

  /** Вікно лаунчера: активне, якщо воно наше, інакше перше видиме вікно процесу. */
  static IntPtr OwnerOf(string pidText) {
    uint want;
    if (!UInt32.TryParse(pidText, out want)) return IntPtr.Zero;
    IntPtr fg = GetForegroundWindow();
    uint pid;
    GetWindowThreadProcessId(fg, out pid);
    if (pid == want) return fg;
    IntPtr found = IntPtr.Zero;
    EnumWindows((h, l) => {
      uint p2;
      GetWindowThreadProcessId(h, out p2);
      if (p2 == want && IsWindowVisible(h)) { found = h; return false; }
      return true;
    }, IntPtr.Zero);
    return found;
  }

  const uint SIGDN_FILESYSPATH = 0x80058000;
  const uint FOS_OVERWRITEPROMPT = 0x2, FOS_PICKFOLDERS = 0x20, FOS_FORCEFILESYSTEM = 0x40,
             FOS_ALLOWMULTISELECT = 0x200, FOS_PATHMUSTEXIST = 0x800, FOS_FILEMUSTEXIST = 0x1000;

  public static string[] Run(string mode, string title, string dir, string name, string filter, string ownerPid) {
    IntPtr owner = OwnerOf(ownerPid);
    List<string> result = new List<string>();
    if (mode == "save") {
      IFileDialog d = (IFileDialog) new FileSaveDialogCo();
      Prepare(d, title, dir);
      d.SetOptions(FOS_OVERWRITEPROMPT | FOS_FORCEFILESYSTEM | FOS_PATHMUSTEXIST);
      if (!String.IsNullOrEmpty(name)) {
        d.SetFileName(name);
        int dot = name.LastIndexOf('.');
        if (dot > 0 && dot < name.Length - 1) {
          string ext = name.Substring(dot + 1);
          d.SetFileTypes(2, new Spec[] {
            new Spec { Name = "*." + ext, Pattern = "*." + ext },
            new Spec { Name = "*.*", Pattern = "*.*" } });
          d.SetDefaultExtension(ext);
        }
      }
      if (Shown(d.Show(owner))) return result.ToArray();
      IShellItem item; d.GetResult(out item);
      result.Add(PathOf(item));
      return result.ToArray();
    }
    IFileOpenDialog o = (IFileOpenDialog) new FileOpenDialogCo();
    PrepareOpen(o, title, dir);
    uint fos = FOS_FORCEFILESYSTEM | FOS_PATHMUSTEXIST;
    if (mode == "folder") fos |= FOS_PICKFOLDERS; else fos |= FOS_FILEMUSTEXIST;
    if (mode == "many") fos |= FOS_ALLOWMULTISELECT;
    o.SetOptions(fos);
    if (mode != "folder" && !String.IsNullOrEmpty(filter)) {
      o.SetFileTypes(2, new Spec[] {
        new Spec { Name = filter.Replace(";", "; "), Pattern = filter },
        new Spec { Name = "*.*", Pattern = "*.*" } });
    }
    if (Shown(o.Show(owner))) return result.ToArray();
    IShellItemArray items; o.GetResults(out items);
    uint count; items.GetCount(out count);
    for (uint i = 0; i < count; i++) {
      IShellItem it; items.GetItemAt(i, out it);
      result.Add(PathOf(it));
    }
    return result.ToArray();
  }

  /** true — людина скасувала; інша помилка вилітає винятком. */
  static bool Shown(int hr) {
    if (hr == unchecked((int) 0x800704C7)) return true;
    if (hr != 0) Marshal.ThrowExceptionForHR(hr);
    return false;
  }

  static string PathOf(IShellItem item) {
    string path; item.GetDisplayName(SIGDN_FILESYSPATH, out path);
    return path;
  }

  static IShellItem Folder(string dir) {
    if (String.IsNullOrEmpty(dir) || !System.IO.Directory.Exists(dir)) return null;
    try {
      Guid iid = typeof(IShellItem).GUID;
      IShellItem item; SHCreateItemFromParsingName(dir, IntPtr.Zero, ref iid, out item);
      return item;
    } catch { return null; }
  }

  static void Prepare(IFileDialog d, string title, string dir) {
    if (!String.IsNullOrEmpty(title)) d.SetTitle(title);
    IShellItem f = Folder(dir);
    if (f != null) d.SetFolder(f);
  }

  static void PrepareOpen(IFileOpenDialog d, string title, string dir) {
    if (!String.IsNullOrEmpty(title)) d.SetTitle(title);
    IShellItem f = Folder(dir);
    if (f != null) d.SetFolder(f);
  }
}
""";

    /**
     * Null until the first successful pick. It is handed to both the native helper (as `TCL_DIR`)
     * and the fallback dialogs. The helper ignores it if the directory no longer exists.
     */
    private static File lastDir;
    /**
     * Set only after a non-zero helper exit and never reset, so later calls in this process go
     * straight to the fallback dialogs. `volatile` makes the write visible to callers on other
     * threads.
     */
    private static volatile boolean nativeBroken;

    private FilePicker() {
    }

    /** Вибір одного файла або null, якщо скасовано. */
    static Path open(Component owner, String title, String... extensions) {
        // Only the first path is used; the native open mode does not enable multi-select.
        List<Path> pick = pick(owner, "open", title, null, extensions);
        return pick.isEmpty() ? null : pick.get(0);
    }

    /** Вибір кількох файлів; порожньо, якщо скасовано. */
    static List<Path> openMany(Component owner, String title, String... extensions) {
        // With no extensions, both the native filter string and the fallback filter stay empty, so
        // every file is shown.
        return pick(owner, "many", title, null, extensions);
    }

    /** Файл для збереження або null. */
    static Path save(Component owner, String title, String suggestedName) {
        // No extensions are passed. The native helper derives its filter and default extension
        // from `suggestedName` instead, and the fallback keeps whatever name is typed.
        List<Path> pick = pick(owner, "save", title, suggestedName);
        return pick.isEmpty() ? null : pick.get(0);
    }

    /** Папка або null. При asFile вибирається файл, а не папка. */
    static Path folder(Component owner, String title, boolean asFile) {
        // With `asFile`, the mode becomes `open` with no extensions, so any file can be picked and
        // `lastDir` becomes its parent.
        List<Path> pick = pick(owner, asFile ? "open" : "folder", title, null);
        return pick.isEmpty() ? null : pick.get(0);
    }

    private static List<Path> pick(Component owner, String mode, String title,
            String name, String... extensions) {
        List<Path> result = null;
        // `windows` returns null only when the helper failed; an empty list means the person
        // cancelled.
        if (OS.WINDOWS && !nativeBroken) {
            result = windows(owner, mode, title, name, extensions);
        }
        // A cancelled native dialog returns an empty list rather than null, so it never triggers a
        // second, fallback dialog.
        if (result == null) {
            result = fallback(owner, mode, title, name, extensions);
        }
        // Only the first result updates `lastDir`. Picking `C:\a\b.txt` sets `C:\a`, while picking
        // folder `C:\a` sets `C:\a` itself.
        if (!result.isEmpty()) {
            File picked = result.get(0).toFile();
            lastDir = "folder".equals(mode) ? picked : picked.getParentFile();
        }
        return result;
    }

    /** Системний діалог Windows у процесі PowerShell; null — помічник не спрацював. */
    private static List<Path> windows(Component owner, String mode, String title,
            String name, String... extensions) {
        // Зібраний помічник кешується в .dll, ім'я якої залежить від хешу джерела.
        Path dll = Dirs.cache()
                .resolve("tcl-picker-" + Integer.toHexString(SOURCE.hashCode()) + ".dll");

        // `-STA` is needed because the COM file dialogs require a single-threaded apartment.
        // `-EncodedCommand` avoids quoting the multi-line script on the command line.
        ProcessBuilder process = new ProcessBuilder("powershell.exe",
                "-NoProfile", "-NonInteractive", "-STA",
                "-ExecutionPolicy", "Bypass", "-EncodedCommand", encode(SCRIPT));
        // The child inherits this process's environment, with the `TCL_*` keys added or
        // overwritten.
        Map<String, String> env = process.environment();
        env.put("TCL_DLL", dll.toAbsolutePath().toString());
        env.put("TCL_SRC", SOURCE);
        env.put("TCL_MODE", mode);
        // Nulls become empty strings because the `ProcessBuilder` environment map rejects null
        // values. The helper treats empty as unset through `IsNullOrEmpty`.
        env.put("TCL_TITLE", title == null ? "" : title);
        env.put("TCL_DIR", lastDir == null ? "" : lastDir.getAbsolutePath());
        env.put("TCL_NAME", name == null ? "" : name);
        // Builds a lower-cased pattern list, for example `{"PNG","jpg"}` becomes `*.png;*.jpg`. No
        // extensions gives an empty string, and the helper then sets no filter.
        StringBuilder filter = new StringBuilder();
        for (String extension : extensions) {
            if (filter.length() > 0) filter.append(';');
            filter.append("*.").append(extension.toLowerCase(Locale.ROOT));
        }
        env.put("TCL_FILTER", filter.toString());
        // The helper matches this pid against window owners to find the launcher window for the
        // dialog.
        env.put("TCL_PID", String.valueOf(ProcessHandle.current().pid()));
        // Keeping stderr separate stops error text from mixing with the `PATH:` lines on stdout.
        process.redirectErrorStream(false);

        List<String> lines = new ArrayList<>();
        StringBuilder error = new StringBuilder();
        // A one-element array lets the worker lambda store the exit code. It stays -1 if the
        // process cannot start, and -1 counts as failure below.
        int[] status = {-1};
        try {
            // A failure here is ignored: writing the DLL then fails and the script falls back to
            // compiling in memory.
            Files.createDirectories(dll.getParent());
        } catch (IOException ignored) {
        }

        // Поки діалог відкритий, EDT крутить другий цикл подій, щоб інтерфейс не завис.
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // Starting the process, reading its output and waiting all happen off the calling thread,
        // so a caller on the EDT can keep dispatching events.
        Thread worker = new Thread(() -> {
            try {
                Process run = process.start();
                // Closing stdin at once keeps PowerShell from waiting for input.
                run.getOutputStream().close();
                // stderr читається в окремому потоці, щоб повний буфер не заблокував процес.
                Thread gather = new Thread(() -> {
                    try {
                        error.append(new String(run.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
                    } catch (IOException ignored) {
                    }
                });
                gather.setDaemon(true);
                gather.start();
                // Blocks until the helper closes stdout, which it does on exit, so this returns
                // after the dialog is closed.
                String captured = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // `\R` splits on any line break, including the CRLF that PowerShell writes.
                for (String line : captured.split("\\R")) {
                    if (!line.isBlank()) lines.add(line.trim());
                }
                // Waiting comes after stdout is fully read, so a full pipe cannot stall the child
                // while Java waits.
                status[0] = run.waitFor();
                // The wait for the stderr reader is capped at two seconds so a stuck stream cannot
                // hold the caller forever.
                gather.join(2000);
            } catch (Exception e) {
                // An exception leaves `status[0]` at -1, which is reported below with this text as
                // the error.
                error.append(e);
            } finally {
                // Runs in `finally` so the secondary loop is always exited, even when starting the
                // process throws.
                SwingUtilities.invokeLater(loop::exit);
            }
        }, "file-picker");
        worker.setDaemon(true);
        worker.start();

        if (SwingUtilities.isEventDispatchThread()) {
            // `enter` blocks this EDT call until `exit` while still dispatching other events.
            loop.enter();
        } else {
            // Поза EDT просто чекаємо на робочий потік.
            try {
                worker.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Any non-zero code, including -1 from a failed start, is logged and disables the helper
        // for the rest of the process.
        if (status[0] != 0) {
            // Помічник не спрацював: далі лише запасні діалоги.
            System.err.println("File picker helper failed (" + status[0] + "): " + error.toString().trim());
            nativeBroken = true;
            return null;
        }
        // Lines without the `PATH:` prefix are skipped. No such lines means cancel and yields an
        // empty list.
        List<Path> picked = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("PATH:")) picked.add(Path.of(line.substring("PATH:".length())));
        }
        return picked;
    }

    private static String encode(String text) {
        // `-EncodedCommand` expects the script as Base64 of its UTF-16LE bytes.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_16LE));
    }

    /** Запасні діалоги AWT/Swing: для інших систем або коли помічник не спрацював. */
    private static List<Path> fallback(Component owner, String mode, String title,
            String name, String... extensions) {
        List<Path> picked = new ArrayList<>();
        if ("folder".equals(mode)) {
            // The system look and feel is applied only while the chooser is built. `new
            // JFileChooser(null)` opens at the chooser's default directory.
            JFileChooser chooser = systemLook(() -> new JFileChooser(lastDir));
            chooser.setDialogTitle(title);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // `showOpenDialog` blocks modally. Anything other than approval leaves the list empty.
            if (chooser.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
                picked.add(chooser.getSelectedFile().toPath());
            }
            return picked;
        }
        FileDialog dialog = dialog(owner, title,
                "save".equals(mode) ? FileDialog.SAVE : FileDialog.LOAD);
        // Multiple selection is enabled only for `many`; other modes yield at most one file from
        // `getFiles`.
        dialog.setMultipleMode("many".equals(mode));
        if (lastDir != null) dialog.setDirectory(lastDir.getAbsolutePath());
        if (name != null) dialog.setFile(name);
        if (extensions.length > 0) {
            // AWT does not apply filename filters on every platform, notably Windows, so the
            // chosen files are checked again below.
            dialog.setFilenameFilter((dir, file) -> fits(file, extensions));
        }
        dialog.setVisible(true);
        // `getFiles` returns an empty array when the dialog is cancelled.
        for (File chosen : dialog.getFiles()) {
            // Save results are never filtered, and with no extensions everything passes. Other
            // files must match one of the given extensions.
            if ("save".equals(mode) || extensions.length <= 0 || fits(chosen.getName(), extensions)) {
                picked.add(chosen.toPath());
            }
        }
        return picked;
    }

    /**
     * Matches case-insensitively on a dot-prefixed suffix. For example `Photo.JPG` fits `jpg`, but
     * a file named just `jpg` does not, because `.jpg` is required.
     */
    private static boolean fits(String file, String... extensions) {
        String lower = file.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (lower.endsWith("." + extension.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static FileDialog dialog(Component owner, String title, int mode) {
        // A `FileDialog` needs a `Frame` or `Dialog` parent, so the owner's enclosing window is
        // looked up.
        Window window = owner instanceof Window w ? w
                : owner == null ? null : SwingUtilities.getWindowAncestor(owner);
        if (window instanceof Dialog parent) return new FileDialog(parent, title, mode);
        if (window instanceof Frame parent) return new FileDialog(parent, title, mode);
        // A null owner, or a window that is neither a `Frame` nor a `Dialog`, gives a parentless
        // dialog.
        return new FileDialog((Frame) null, title, mode);
    }

    /** Виконує дію з тимчасово ввімкненим системним виглядом Swing. */
    private static <T> T systemLook(Supplier<T> action) {
        // Swing installs UI delegates when a component is constructed, so a chooser built inside
        // `action` keeps the system look after the previous look and feel is restored.
        LookAndFeel previous = UIManager.getLookAndFeel();
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            // If the system look cannot be set, `action` runs under the current look and feel and
            // nothing needs restoring.
            return action.get();
        }
        try {
            return action.get();
        } finally {
            try {
                // A failure to restore is ignored, so the system look and feel may remain active
                // afterwards.
                UIManager.setLookAndFeel(previous);
            } catch (Exception ignored) {
            }
        }
    }
}
