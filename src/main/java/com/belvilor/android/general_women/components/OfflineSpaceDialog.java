/*
 * Shows at most one space warning when the offline store's space check fails. The options are a
 * prompt to shrink the offline space or a capped prompt to grow it. Both dialogs offer
 * SettingsActivity or cancel and appear only while the activity is not finishing. The number of
 * grow prompts already shown is kept in the "add_offlien_space" preference.
 */
package com.belvilor.android.general_women.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belvilor.android.framework.Config;
import com.belvilor.android.framework.download.VideoExpireder;
import com.belvilor.android.framework.store.dao.HisVideoDao;
import com.belvilor.android.framework.utils.FileHelper;
import com.belvilor.android.framework.utils.PrefsUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.ui.MainActivity;
import com.belvilor.android.general_women.ui.SettingsActivity;

import java.io.File;

public class OfflineSpaceDialog {

    private static final String ADD_OFFLIEN_SPACE = "add_offlien_space";

    //提示空间不够
    // 1. 可用空间小于离线目录大小 -> 提示减少离线空间
    // 2. 否则观看历史增多时提示增加离线空间，最多提示三次
    public static void check(MainActivity context){
        if(!VideoExpireder.getInstance().checkSpace()){
            // Compares the bytes in the offline dir with free disk. The shrink prompt keeps no
            // count, so it can appear on every check.
            if(FileHelper.getDirSize(new File(FileHelper.getOfflineDir())) > FileHelper.getAvailableDiskCount()) {
                tipReduceSpace(context);
            } else {
                int tipCount = PrefsUtil.getIntPrefs(ADD_OFFLIEN_SPACE, 0);
                if(tipCount <= 2){
                    int hisCount = HisVideoDao.getInstance().getLocalWatchVideos().size();
                    // The history needed rises by 20 for each prompt shown: more than 20 entries
                    // for the first, 40 for the second and 60 for the third. Example: tipCount 1
                    // with 45 entries gives 45 - 40 = 5 > 0, so it shows.
                    if(hisCount - (tipCount + 1) * 20 > 0){
                        tipAddSpace(context, tipCount);
                    }
                }
            }
        }
    }

    private static void tipReduceSpace(final Activity context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("手机空间不足");
        builder.setMessage("空间少于" + FileHelper.formatFileSize(FileHelper.getAvailableDiskCount()) + ",建议减少离线空间获得更好性能");
        builder.setPositiveButton("调整离线空间", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsActivity.invoke(context);
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        if(!context.isFinishing()){
            builder.show();
        }
    }

    private static void tipAddSpace(final Activity context, final int tipCount){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("离线空间已充满");
        // Shows the stored offline space limit, or Config.DEFLAUT_ZEROM_SPACE when none has been
        // saved.
        builder.setMessage(FileHelper.formatFileSize(PrefsUtil.getLongPrefs("zerom_disk_count", Config.DEFLAUT_ZEROM_SPACE))
                + "离线空间已满,建议增加离线空间获得更多离线视频");
        builder.setPositiveButton("调整离线空间", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsActivity.invoke(context);
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        if(!context.isFinishing()){
            builder.show();
            // The count rises only when the dialog is actually shown, so a finishing activity does
            // not use up a prompt.
            PrefsUtil.saveIntPrefs(ADD_OFFLIEN_SPACE, tipCount + 1);
        }
    }
}
