/*
 * Lists downloaded games whose file still exists, each with its name and size, above the storage
 * line. A tap on delete sends the record to the package handler. Removal happens elsewhere and
 * later, so the page also listens for the download-cancel event and rebuilds the list when it
 * arrives; it stops listening when hidden.
 */
package cn.ixlenia.biz.slidingmenu;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;

import java.io.File;

import cn.ixlenia.R;
import cn.ixlenia.model.database.DaoFactory;
import cn.ixlenia.model.database.GameDao;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.module.event.DownloadEventMessage;
import cn.ixlenia.module.event.EventType;

/**
 * The menu's "空间管理": the storage line of the menu and the downloaded files the app keeps (the
 * download records whose file is on disk). Delete is the download cancel (code 20004): the download
 * service removes the file and the record, and its cancel event reads the list again.
 */
public class SpaceManagerPage extends MenuListPage {

    private final SDcardInfo storage;

    public SpaceManagerPage(Context context) {
        super(context, R.string.menu_space_manager, R.string.space_manager_empty, R.string.space_manager_delete);
        storage = (SDcardInfo) findView(R.id.sdcard_info);
        storage.setVisibility(View.VISIBLE);
        eventBus.register(EventType.DOWNLOAD_EVENT_CANCEL, this);
    }

    @Override
    void fill() {
        storage.refresh();
        // Records with no path, or whose file is gone or is a directory, get no row; the game name
        // falls back to the package name.
        for (DownloadRecord record : DaoFactory.getDao(GameDao.class).getAll()) {
            File file = record.filePath != null ? new File(record.filePath) : null;
            if (file != null && file.isFile()) {
                String name = record.gameName != null ? record.gameName : record.pkgName;
                addRow(name + "  " + Formatter.formatFileSize(context, file.length()), record);
            }
        }
    }

    @Override
    void remove(Object entry) {
        // The record itself goes as the message payload; the deletion happens elsewhere, and
        // handleEvent rebuilds the list once the cancel event reports it.
        app.getPackageHandler().sendMessage(20004, entry);
    }

    @Override
    public void handleEvent(DownloadEventMessage msg) {
        refresh();
    }

    @Override
    public void onHide() {
        eventBus.unregister(EventType.DOWNLOAD_EVENT_CANCEL, this);
    }
}
