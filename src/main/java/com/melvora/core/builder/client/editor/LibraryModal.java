/*
 * Draws the schematic library modal each frame, with two tabs: a server library browser and a list
 * of local files to upload. The server tab asks the server for a folder listing through request
 * and then renders whatever listing the client holds, so a listing may belong to an earlier folder
 * until the reply arrives. Clicks change the selection, rename, delete, create-folder and save
 * state, and each action goes to the server as a library request. The static path and formatIndex
 * keep the last folder and save format across modal instances, and the constructor requests that
 * folder right away.
 */
package com.melvora.core.builder.client.editor;

import com.melvora.core.builder.BuilderMessages;
import com.melvora.core.builder.BuilderProtocol;
import com.melvora.core.builder.client.BuilderClient;
import com.melvora.core.builder.client.LocalSchematics;
import com.melvora.core.builder.client.ui.BuilderTheme;
import com.melvora.core.builder.client.ui.Icons;
import com.melvora.core.builder.client.ui.Ui;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Schematic library: browse the server library tree, or local schematic files to upload. */
final class LibraryModal implements BuilderEditorScreen.Modal {
    /**
     * Last folder whose listing arrived after this class requested it; static, so reopening the
     * modal starts there.
     */
    private static String path = "champions";
    private final BuilderEditorScreen screen;
    private final ModalFrame frame = new ModalFrame();
    /**
     * Paths whose thumbnail was already requested from this instance, so each is asked for at most
     * once even if no reply comes.
     */
    private final Set<String> thumbnailsRequested = new HashSet<>();
    private boolean localTab;
    private String selected;
    private long selectedAt;
    private boolean confirmDelete;
    private boolean renaming;
    private boolean creatingFolder;
    private boolean saveFocus;
    private LocalSchematics.Entry localSelected;
    /**
     * Folder most recently requested, used to tell whether the listing now shown answers that
     * request.
     */
    private String requestedPath;
    private String filter = "";
    /**
     * Index into the save format dropdown; static, so the choice survives closing the modal.
     */
    private static int formatIndex;

    LibraryModal(BuilderEditorScreen screen) {
        this.screen = screen;
        request(path);
    }

    /**
     * Makes the save name field take focus on the next server tab render, then returns this for
     * chaining.
     */
    LibraryModal saving() {
        this.saveFocus = true;
        return this;
    }

    /**
     * Records the target and sends a LIST request; the reply is read later through
     * BuilderClient.library() while rendering.
     */
    private void request(String target) {
        this.requestedPath = target;
        BuilderClient.library(new BuilderMessages.LibraryRequest(
                BuilderProtocol.LibraryKind.LIST,
                target,
                "",
                BuilderProtocol.SaveFormat.SPONGE_V3,
                false
        ));
    }

    /**
     * Joins with a slash unless dir is the root, e.g. child("", "a") is "a" and child("x/y", "a")
     * is "x/y/a".
     */
    private static String child(String dir, String name) {
        return dir.isEmpty() ? name : dir + "/" + name;
    }

    /**
     * Drops the last segment: parent("x/y") is "x", and parent("x") is "" (the root).
     */
    private static String parent(String dir) {
        int i = dir.lastIndexOf('/');
        return i < 0 ? "" : dir.substring(0, i);
    }

    @Override
    public boolean render(Ui ui, int width, int height) {
        // Returns false when the frame's close button is pressed.
        if (!this.frame.begin(ui, width, height, 480, 300, "library", BuilderTheme.tr("championsbuilder.ui.library"))) return false;
        GuiGraphics g = ui.g;
        int x = this.frame.contentX();
        int y = this.frame.contentY();
        int w = this.frame.contentW();
        int h = this.frame.contentH();

        int tabW = 90;
        if (ui.button("lib.tab.server", x, y, tabW, 15, BuilderTheme.tr("championsbuilder.ui.server_library"), !this.localTab, true)) this.localTab = false;
        if (ui.button("lib.tab.local", x + tabW + 3, y, tabW, 15, BuilderTheme.tr("championsbuilder.ui.local_files"), this.localTab, true)) {
            this.localTab = true;
            // Only the tab click passes true; every frame in renderLocal passes false.
            LocalSchematics.list(true);
        }
        y += 19;
        h -= 19;

        if (this.localTab) renderLocal(ui, x, y, w, h);
        else renderServer(ui, g, x, y, w, h);
        return true;
    }

    private void renderServer(Ui ui, GuiGraphics g, int x, int y, int w, int h) {
        BuilderMessages.LibraryList list = BuilderClient.library();
        boolean writable = list != null && list.writable();
        // Falls back to the remembered path before any listing exists.
        String current = list == null ? path : list.path();
        // Only a listing for the folder last requested here updates the remembered path, so a
        // listing for another folder does not move it.
        if (list != null && this.requestedPath != null && this.requestedPath.equals(list.path())) path = list.path();

        // ---- toolbar -------------------------------------------------------------
        if (ui.iconButton("lib.up", x, y, 15, "folder_up", BuilderTheme.tr("championsbuilder.ui.up"), false, !current.isEmpty())) {
            request(parent(current));
            this.selected = null;
        }
        ui.textClipped(BuilderTheme.text("/" + current), x + 19, y + 4, w - 180, BuilderTheme.CYAN);
        this.filter = ui.textField("lib.filter", x + w - 150, y, 112, this.filter, BuilderTheme.tr("championsbuilder.ui.search"), 48);
        if (ui.iconButton("lib.refresh", x + w - 15, y, 15, "rotate", BuilderTheme.tr("championsbuilder.ui.refresh"), false, true)) request(current);
        if (writable && ui.iconButton("lib.mkdir", x + w - 33, y, 15, "folder", BuilderTheme.tr("championsbuilder.ui.new_folder"), this.creatingFolder, true)) {
            this.creatingFolder = !this.creatingFolder;
            this.renaming = false;
        }
        y += 19;
        h -= 19;

        // ---- file list (left 58%) ------------------------------------------------
        int listW = (int) (w * 0.58F);
        // The save bar takes 50 px under the list only when the folder is writable.
        int saveH = writable ? 50 : 0;
        int listH = h - saveH;
        int rowH = 15;
        List<BuilderMessages.LibraryEntry> entries = list == null ? List.of() : list.entries();
        String query = this.filter.trim().toLowerCase(Locale.ROOT);
        // Case-insensitive substring match, e.g. query "tow" keeps "WatchTower".
        if (!query.isEmpty()) entries = entries.stream().filter(e -> e.name().toLowerCase(Locale.ROOT).contains(query)).toList();
        // Content height is rows times 15 plus 2, e.g. 10 entries give 152.
        int scroll = ui.scrollArea("lib.list", x, y, listW, listH, entries.size() * rowH + 2);
        BuilderTheme.plate(g, x, y, listW, listH, 0x700B141D, 2);
        // Limits drawing to the list box until the matching call after the loop.
        g.m_280588_(x, y, x + listW, y + listH);
        for (int i = 0; i < entries.size(); i++) {
            BuilderMessages.LibraryEntry entry = entries.get(i);
            int ry = y + 1 + i * rowH - scroll;
            // Skip rows wholly outside the visible list; the scissor clips partly visible ones, and
            // only their visible part takes clicks.
            if (ry + rowH < y || ry > y + listH) continue;
            String full = child(current, entry.name());
            boolean isSelected = full.equals(this.selected);
            if (isSelected) BuilderTheme.plate(g, x + 1, ry, listW - 6, rowH - 1, BuilderTheme.FACE_SELECTED, 2);
            else if (ui.hovered(x + 1, ry, listW - 6, rowH - 1)) BuilderTheme.plate(g, x + 1, ry, listW - 6, rowH - 1, BuilderTheme.FACE_HOVER, 2);
            Icons.draw(g, entry.directory() ? "folder" : "file", x + 4, ry + 2, 11.0F, entry.directory() ? BuilderTheme.GOLD : BuilderTheme.CYAN);
            // Folders show nothing; files with known dimensions show e.g. "12x8x5", otherwise
            // their byte size via size().
            String meta = entry.directory() ? "" : entry.sizeX() >= 0 ? entry.sizeX() + "x" + entry.sizeY() + "x" + entry.sizeZ() : size(entry.size());
            Component metaText = BuilderTheme.text(meta);
            int metaW = ui.width(metaText);
            ui.textClipped(BuilderTheme.text(entry.name()), x + 18, ry + 4, listW - 28 - metaW, isSelected ? BuilderTheme.GOLD : BuilderTheme.TEXT);
            ui.text(metaText, x + listW - 8 - metaW, ry + 4, BuilderTheme.MUTED);
            if (ui.clickedWithin(x + 1, ry, listW - 6, rowH - 1, y, y + listH)) {
                long now = Util.m_137550_();
                // A second click on the same path within 400 ms counts as a double click; any
                // other click just selects.
                boolean doubleClick = full.equals(this.selected) && now - this.selectedAt < 400L;
                this.selected = full;
                this.selectedAt = now;
                // Any row click cancels a pending delete confirmation and an open rename field.
                this.confirmDelete = false;
                this.renaming = false;
                // list is non-null here, since rows exist only when a listing does; at the root a
                // single click opens a folder.
                if (entry.directory() && (doubleClick || list.path().isEmpty())) {
                    // Double-click always enters; a single click enters top-level categories directly.
                    request(full);
                    this.selected = null;
                    ui.resetScroll("lib.list");
                }
                else if (!entry.directory() && doubleClick) {
                    load(full);
                }
            }
        }
        if (entries.isEmpty()) {
            ui.textClipped(BuilderTheme.tr(list == null ? "championsbuilder.ui.loading" : "championsbuilder.ui.empty_folder"), x + 6, y + 6, listW - 12, BuilderTheme.MUTED);
        }
        g.m_280618_();

        // ---- details panel (right column) ------------------------------------------
        int dx = x + listW + 6;
        int dw = w - listW - 6;
        // Looks up the selection in the filtered entries, so a selection hidden by the filter
        // shows no details.
        BuilderMessages.LibraryEntry entry = find(entries, current, this.selected);
        if (entry != null && !entry.directory()) {
            // Thumbnail
            int thumb = Math.min(dw, 110);
            BuilderTheme.plate(g, dx, y, dw, thumb, 0x900B141D, 3);
            BuilderClient.Thumb texture = BuilderClient.thumbnail(this.selected);
            if (texture != null) {
                // Stretches the whole texture into a square of thumb minus 4 px, centred in the
                // panel.
                g.m_280411_(texture.texture(), dx + (dw - thumb) / 2 + 2, y + 2, thumb - 4, thumb - 4, 0.0F, 0.0F, texture.width(), texture.height(), texture.width(), texture.height());
            } else {
                // Set.add returns true only the first time, so the THUMBNAIL request goes out once
                // per path.
                if (this.thumbnailsRequested.add(this.selected)) {
                    BuilderClient.library(new BuilderMessages.LibraryRequest(
                            BuilderProtocol.LibraryKind.THUMBNAIL, this.selected, "", BuilderProtocol.SaveFormat.SPONGE_V3, false));
                }
                ui.textCentered(BuilderTheme.tr("championsbuilder.ui.loading"), dx + dw / 2, y + thumb / 2 - 4, BuilderTheme.MUTED);
            }
            int iy = y + thumb + 4;
            ui.textClipped(BuilderTheme.text(entry.name()), dx, iy, dw, BuilderTheme.GOLD);
            iy += 11;
            // Shows dimensions and block count when sizeX is known, otherwise only the format.
            String dims = entry.sizeX() >= 0 ? entry.sizeX() + " x " + entry.sizeY() + " x " + entry.sizeZ() + "  |  " + entry.blocks()
                    : entry.format();
            ui.textClipped(BuilderTheme.text(dims), dx, iy, dw, BuilderTheme.MUTED);
            iy += 11;
            ui.textClipped(BuilderTheme.text(size(entry.size()) + "  " + entry.format()), dx, iy, dw, BuilderTheme.MUTED);
            iy += 14;
            if (ui.button("lib.load", dx, iy, dw, 16, BuilderTheme.tr("championsbuilder.ui.load"), false, true)) load(this.selected);
            iy += 19;
            if (writable) {
                int half = (dw - 3) / 2;
                if (ui.button("lib.rename", dx, iy, half, 15, BuilderTheme.tr("championsbuilder.ui.rename"), this.renaming, true)) {
                    this.renaming = !this.renaming;
                    this.creatingFolder = false;
                    // Pre-fills the shared name field with the current entry name.
                    ui.setText("lib.name", entry.name());
                }
                // Delete stays disabled unless a capability is present and has(2) is true.
                boolean canDelete = BuilderClient.capability() != null && BuilderClient.capability().has(2);
                if (ui.button("lib.delete", dx + half + 3, iy, half, 15,
                        BuilderTheme.tr(this.confirmDelete ? "championsbuilder.ui.confirm" : "championsbuilder.ui.delete"),
                        this.confirmDelete, canDelete)) {
                    // Deleting takes two presses: the first arms confirmDelete and relabels the
                    // button, the second sends DELETE.
                    if (this.confirmDelete) {
                        BuilderClient.library(new BuilderMessages.LibraryRequest(
                                BuilderProtocol.LibraryKind.DELETE, this.selected, "", BuilderProtocol.SaveFormat.SPONGE_V3, false));
                        this.selected = null;
                        this.confirmDelete = false;
                    } else {
                        this.confirmDelete = true;
                    }
                }
            }
        } else if (this.selected == null) {
            ui.textClipped(BuilderTheme.tr("championsbuilder.ui.library_hint"), dx, y + 4, dw, BuilderTheme.MUTED);
        }

        // ---- inline name field (rename / new folder) ---------------------------------
        int fy = y + listH - 18;
        // Rename needs a selection; folder creation works without one.
        if ((this.renaming && this.selected != null) || this.creatingFolder) {
            int fieldX = dx;
            int fieldW = dw - 40;
            BuilderTheme.plate(g, dx - 2, fy - 2, dw + 2, 20, 0xF0101B27, 2);
            String value = ui.textField("lib.name", fieldX, fy, fieldW, null,
                    BuilderTheme.tr(this.creatingFolder ? "championsbuilder.ui.folder_name" : "championsbuilder.ui.new_name"), 64);
            // Blankness is checked again because submission by Enter does not depend on the OK
            // button being enabled.
            if ((ui.button("lib.name.ok", fieldX + fieldW + 3, fy, 36, 16, BuilderTheme.tr("championsbuilder.ui.ok"), false, !value.isBlank()) || ui.submitted("lib.name")) && !value.isBlank()) {
                // MKDIR sends the current folder plus the new name; RENAME sends the selected path
                // plus the new name.
                if (this.creatingFolder) {
                    BuilderClient.library(new BuilderMessages.LibraryRequest(
                            BuilderProtocol.LibraryKind.MKDIR, current, value.trim(), BuilderProtocol.SaveFormat.SPONGE_V3, false));
                } else {
                    BuilderClient.library(new BuilderMessages.LibraryRequest(
                            BuilderProtocol.LibraryKind.RENAME, this.selected, value.trim(), BuilderProtocol.SaveFormat.SPONGE_V3, false));
                }
                this.creatingFolder = false;
                this.renaming = false;
                // Clears state so the field closes after sending; the listing itself changes only
                // when a new one arrives.
                this.selected = null;
            }
        }

        // ---- save-to-library bar ------------------------------------------------------
        if (writable) {
            int sy = y + listH + 6;
            g.m_280509_(x, sy - 3, x + w, sy - 2, BuilderTheme.DIVIDER);
            // The name field gets all but 300 px; the dropdown and two save buttons share the
            // rest.
            int nameW = w - 300;
            // Focus is applied once and then cleared, so later clicks elsewhere can move focus
            // away.
            if (this.saveFocus) {
                ui.focus("lib.save");
                this.saveFocus = false;
            }
            String name = ui.textField("lib.save", x, sy, nameW, null, BuilderTheme.tr("championsbuilder.ui.file_name"), 64);
            List<Component> formats = List.of(BuilderTheme.text(".schem"), BuilderTheme.text(".litematic"), BuilderTheme.text(".nbt"));
            formatIndex = ui.select("lib.format", x + nameW + 3, sy, 72, null, formatIndex, formats);
            // Clamps the index to 0..2 and takes the SaveFormat constant at that ordinal, so the
            // dropdown order must match the enum order.
            BuilderProtocol.SaveFormat format = BuilderProtocol.SaveFormat.values()[Math.max(0, Math.min(2, formatIndex))];
            boolean hasClip = BuilderClient.clipboard().present();
            boolean hasSel = !BuilderClient.selection().isEmpty();
            int bx = x + nameW + 78;
            // The two buttons split what remains after the dropdown, less a 3 px gap.
            int bw = (w - nameW - 78 - 3) / 2;
            // Needs a clipboard and a non-blank name; the selection button below needs a non-empty
            // selection instead.
            if (ui.button("lib.save.clip", bx, sy, bw, 16, BuilderTheme.tr("championsbuilder.ui.save_clipboard"), false, hasClip && !name.isBlank())) {
                save(current, name, format, true, ui);
            }
            if (ui.button("lib.save.sel", bx + bw + 3, sy, bw, 16, BuilderTheme.tr("championsbuilder.ui.save_selection"), false, hasSel && !name.isBlank())) {
                save(current, name, format, false, ui);
            }
            ui.textWrapped(BuilderTheme.tr("championsbuilder.ui.save_hint"), x, sy + 20, w, 0xFF5D6B78);
        }
    }

    /**
     * Sends a SAVE into dir with the trimmed name; the flag chooses clipboard or selection, and
     * the name field is cleared after sending.
     */
    private void save(String dir, String name, BuilderProtocol.SaveFormat format, boolean clipboard, Ui ui) {
        BuilderClient.library(new BuilderMessages.LibraryRequest(
                BuilderProtocol.LibraryKind.SAVE, dir, name.trim(), format, clipboard));
        ui.setText("lib.save", "");
    }

    /**
     * Asks for the file to be loaded into the clipboard, switches to the paste tool and closes the
     * modal by clearing screen.modal.
     */
    private void load(String full) {
        BuilderClient.clipboard(new BuilderMessages.ClipboardOp(BuilderProtocol.ClipboardKind.LOAD_FILE, full, 0));
        this.screen.tools.select("paste");
        this.screen.modal = null;
    }

    /**
     * Rebuilds each entry's full path with child and compares it to the selection; null when
     * nothing is selected or no entry matches.
     */
    private static BuilderMessages.LibraryEntry find(List<BuilderMessages.LibraryEntry> entries, String dir, String full) {
        if (full == null) return null;
        for (BuilderMessages.LibraryEntry entry : entries) {
            if (child(dir, entry.name()).equals(full)) return entry;
        }
        return null;
    }

    /**
     * Integer kilobytes and one-decimal megabytes, e.g. 500 gives "500 B", 1536 gives "1 KB" and
     * 3145728 gives "3.0 MB".
     */
    private static String size(long bytes) {
        if (bytes >= 1024 * 1024) return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
        if (bytes >= 1024) return (bytes / 1024) + " KB";
        return bytes + " B";
    }

    private void renderLocal(Ui ui, int x, int y, int w, int h) {
        GuiGraphics g = ui.g;
        List<LocalSchematics.Entry> entries = LocalSchematics.list(false);
        int rowH = 15;
        // Leaves 44 px under the list for the upload row (6 px down) and the root path line (22 px
        // down).
        int listH = h - 44;
        int scroll = ui.scrollArea("lib.local", x, y, w, listH, entries.size() * rowH + 2);
        BuilderTheme.plate(g, x, y, w, listH, 0x700B141D, 2);
        g.m_280588_(x, y, x + w, y + listH);
        for (int i = 0; i < entries.size(); i++) {
            LocalSchematics.Entry entry = entries.get(i);
            int ry = y + 1 + i * rowH - scroll;
            if (ry + rowH < y || ry > y + listH) continue;
            boolean isSelected = entry.equals(this.localSelected);
            if (isSelected) BuilderTheme.plate(g, x + 1, ry, w - 6, rowH - 1, BuilderTheme.FACE_SELECTED, 2);
            else if (ui.hovered(x + 1, ry, w - 6, rowH - 1)) BuilderTheme.plate(g, x + 1, ry, w - 6, rowH - 1, BuilderTheme.FACE_HOVER, 2);
            Icons.draw(g, "file", x + 4, ry + 2, 11.0F, BuilderTheme.CYAN);
            Component meta = BuilderTheme.text(size(entry.size()));
            ui.textClipped(BuilderTheme.text(entry.name()), x + 18, ry + 4, w - 30 - ui.width(meta), isSelected ? BuilderTheme.GOLD : BuilderTheme.TEXT);
            ui.text(meta, x + w - 8 - ui.width(meta), ry + 4, BuilderTheme.MUTED);
            // Only clicks inside the visible list height select a row; there is no double-click
            // action here.
            if (ui.clickedWithin(x + 1, ry, w - 6, rowH - 1, y, y + listH)) this.localSelected = entry;
        }
        if (entries.isEmpty()) ui.textClipped(BuilderTheme.tr("championsbuilder.ui.local_empty"), x + 6, y + 6, w - 12, BuilderTheme.MUTED);
        g.m_280618_();
        int by = y + listH + 6;
        // During an upload the bar fills in proportion to progress, e.g. 0.5 fills half of w - 74,
        // and the label shows the rounded percent.
        if (LocalSchematics.busy()) {
            float progress = LocalSchematics.progress();
            BuilderTheme.plate(g, x, by, w - 70, 16, 0xC00B141D, 2);
            g.m_280509_(x + 2, by + 12, x + 2 + (int) ((w - 74) * progress), by + 14, BuilderTheme.GOLD);
            ui.textClipped(BuilderTheme.text(LocalSchematics.uploadName() + "  " + Math.round(progress * 100.0F) + "%"), x + 4, by + 3, w - 80, BuilderTheme.TEXT);
            if (ui.button("lib.upload.cancel", x + w - 66, by, 66, 16, BuilderTheme.tr("championsbuilder.ui.cancel"), false, true)) LocalSchematics.abort();
        } else {
            // Upload needs a selected file, a capability and has(1) true.
            boolean can = this.localSelected != null && BuilderClient.capability() != null && BuilderClient.capability().has(1);
            if (ui.button("lib.upload", x, by, 140, 16, BuilderTheme.tr("championsbuilder.ui.upload"), false, can)) LocalSchematics.upload(this.localSelected);
            ui.textClipped(BuilderTheme.tr("championsbuilder.ui.local_hint"), x + 146, by + 4, w - 146, BuilderTheme.MUTED);
        }
        // Shows the first local root, so roots() must be non-empty here.
        ui.textClipped(BuilderTheme.text(LocalSchematics.roots().get(0).toString()), x, by + 22, w, 0xFF5D6B78);
    }
}
