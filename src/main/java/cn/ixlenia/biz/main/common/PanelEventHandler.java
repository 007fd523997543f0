/*
 * Updates one row of a download list when a download or package event arrives. handleDownloadEvent
 * takes a gameId and a package name from the event's payload and finds the RecommendItem stored in
 * downloadMap under BusinessUtil.buildIconKey of that pair. It then sets the item's record status
 * from the event type, copies the file path, file length, result code and byte counts that the
 * payload carries, and asks the adapter to redraw. The call does nothing for a null event, payload
 * or map, for a payload of another type, for a key with no row, or for an event type outside the
 * switch.
 */
package cn.ixlenia.biz.main.common;

import android.content.Context;
import android.os.Bundle;

import cn.ixlenia.biz.base.ui.CustomListView;
import cn.ixlenia.biz.download.adapter.RecommendAdapter;
import cn.ixlenia.biz.download.adapter.RecommendItem;
import cn.ixlenia.biz.util.BusinessUtil;
import cn.ixlenia.model.pojo.DownloadEventData;
import cn.ixlenia.model.pojo.DownloadRecord;
import cn.ixlenia.model.pojo.InstalledGameInfo;
import cn.ixlenia.module.event.DownloadEventMessage;

import java.util.Map;

/**
 * Keeps the rows of a home panel's download list in step with download and package events: the
 * row whose gameId and package the event names gets the new status, and the list is redrawn.
 */
public class PanelEventHandler {

    public static void handleDownloadEvent(DownloadEventMessage msg, Map downloadMap,
            RecommendAdapter adapter, CustomListView listView, Context context) {
        if (msg == null || msg.data == null || downloadMap == null) {
            return;
        }
        int gameId;
        String pkgName;
        DownloadRecord source = null;
        long downloaded = -1;
        long total = -1;
        // The payload comes as DownloadEventData (a record plus byte counts), a bare
        // DownloadRecord, a Bundle or an InstalledGameInfo. downloaded and total stay -1 unless
        // DownloadEventData supplied them, and the checks at the end rely on that.
        Object data = msg.data;
        if (data instanceof DownloadEventData) {
            DownloadEventData eventData = (DownloadEventData) data;
            source = eventData.record;
            downloaded = eventData.downloadedBytes;
            total = eventData.totalBytes;
        } else if (data instanceof DownloadRecord) {
            source = (DownloadRecord) data;
        } else if (data instanceof Bundle) {
            Bundle bundle = (Bundle) data;
            Object record = bundle.get("download_record");
            Object installed = bundle.get("installed_game_info");
            if (record instanceof DownloadRecord) {
                source = (DownloadRecord) record;
            } else if (installed instanceof InstalledGameInfo) {
                // data is reassigned so that the InstalledGameInfo branch below reads the bundle's
                // entry the same way as an InstalledGameInfo sent directly.
                data = installed;
            } else {
                // With neither object in the bundle, a record is built from the bundle's gameId
                // and pkgName keys. By Bundle's defaults a missing gameId reads as 0 and a missing
                // pkgName as null.
                source = new DownloadRecord();
                source.gameId = bundle.getInt("gameId");
                source.pkgName = bundle.getString("pkgName");
            }
        }
        if (source != null) {
            gameId = source.gameId;
            pkgName = source.pkgName;
        } else if (data instanceof InstalledGameInfo) {
            gameId = ((InstalledGameInfo) data).gameId;
            pkgName = ((InstalledGameInfo) data).packageName;
        } else {
            return;
        }
        // Only a row stored under the key of this exact gameId and package pair is updated. An
        // event for a game not on the panel, or for a row without a record, ends here with no
        // redraw.
        RecommendItem item = (RecommendItem) downloadMap.get(BusinessUtil.buildIconKey(gameId, pkgName));
        if (item == null || item.record == null) {
            return;
        }
        DownloadRecord record = item.record;
        // Event types are folded into the record's status codes, and several types share one code.
        // For example, PAUSE gives 2, while COMPLETE and
        // PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE both give 3.
        switch (msg.type) {
            case DOWNLOAD_EVENT_PREPARE:
            case DOWNLOAD_EVENT_PENDING:
            case DOWNLOAD_EVENT_QUEUE:
                record.status = 0;
                break;
            case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH:
            case DOWNLOAD_EVENT_PROGRESS_UPDATE:
            case DOWNLOAD_EVENT_RESUME:
            case DOWNLOAD_EVENT_RETRY:
                record.status = 1;
                break;
            case DOWNLOAD_EVENT_PAUSE:
                record.status = 2;
                break;
            case DOWNLOAD_EVENT_COMPLETE:
            case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE:
                record.status = 3;
                break;
            case DOWNLOAD_EVENT_ERROR:
                record.status = 4;
                break;
            case PACKAGE_INSTALLED:
                record.status = 5;
                break;
            case PACKAGE_START_SILENT_INSTALL:
                record.status = 6;
                break;
            case PACKAGE_START_EXTRACTING_DATA_PACKAGE:
            case PACKAGE_EXTRACTING_DATA_PACKAGE:
                record.status = 7;
                break;
            case DOWNLOAD_EVENT_CANCEL:
            case DOWNLOAD_EVENT_STOP:
            case DELETE_DOWNLOAD_RECORD_COMPLETE:
            case PACKAGE_UNINSTALLED:
                // Cancel, stop, record deletion and uninstall reset the row to -1 with no bytes
                // downloaded. A DownloadEventData byte count applied below still overrides this 0.
                record.status = -1;
                record.downloadedBytes = 0;
                break;
            // Any other type leaves the record as it was and skips the redraw.
            default:
                return;
        }
        // Fields are copied only when the event carries a record object other than the row's own.
        // A null filePath or a non-positive fileLength in the event keeps the row's value, while
        // resultCode is always taken.
        if (source != null && source != record) {
            if (source.filePath != null) {
                record.filePath = source.filePath;
            }
            if (source.fileLength > 0) {
                record.fileLength = source.fileLength;
            }
            record.resultCode = source.resultCode;
        }
        // Byte counts from DownloadEventData are applied last, so they win over the copied record.
        // For example, a progress event with 512 of 2048 bytes leaves status 1, downloadedBytes
        // 512 and fileLength 2048.
        if (downloaded >= 0) {
            record.downloadedBytes = downloaded;
        }
        if (total > 0) {
            record.fileLength = total;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
