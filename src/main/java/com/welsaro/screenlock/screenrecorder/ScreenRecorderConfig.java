/*
 * Holds every setting one recording needs and passes it between components as a Parcelable.
 * fromContext fills it from saved preferences: picks frame size from the chosen quality profile or
 * the screen size, and takes bit rate and frame rate from CamcorderProfile. It also builds a
 * timestamped output path. Static helpers map quality IDs to portrait sizes and labels and list
 * the ones that fit the screen. The ID -1000 stands for fit-to-screen throughout.
 */
package com.welsaro.screenlock.screenrecorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.welsaro.base.AndroidUtils;
import com.welsaro.screenlock.util.ScreenLockUtils;
import com.welsaro.screenlock.util.ScreenRecorderPrefs;
import com.welsaro.screenlockpaid.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@TargetApi(21)
public class ScreenRecorderConfig implements Parcelable {
    private static final String TAG = ScreenRecorderConfig.class.getSimpleName();
    /**
     * Set once in the static block to a ScreenRecorder folder under the public DCIM directory.
     * fromContext uses it only while external storage is mounted.
     */
    public static final String outputDirectory;
    public static final Parcelable.Creator<ScreenRecorderConfig> CREATOR = new Parcelable.Creator<ScreenRecorderConfig>() {

        @Override
        public ScreenRecorderConfig createFromParcel(Parcel src) {
            return new ScreenRecorderConfig(src);
        }

        @Override
        public ScreenRecorderConfig[] newArray(int size) {
            return new ScreenRecorderConfig[size];
        }
    };
    private boolean audioEnabled = true;
    private boolean screenOffStop = true;

    private String notificationTitle;
    private String notificationDescription;
    /**
     * These defaults are kept only when fromContext does not set the field: icon -1, max size 0,
     * countdown 3000, and the fixed audio and video encoder values below.
     */
    private int notificationIconId = -1;
    private Intent notificationIntent;

    private long maxFileSize = 0L;

    private int countdown = 3 * 1000;

    // Audio configuration
    private int audioEncoder = MediaRecorder.AudioEncoder.AAC;
    private int audioSource = MediaRecorder.AudioSource.DEFAULT;
    private int audioBitRate = 128000;
    private int audioSamplingRate = 44100;

    // Video configuration
    private int videoSource = MediaRecorder.VideoSource.SURFACE;
    /**
     * Holds the ID from preferences. With -1000, getProfileSize gives the screen size, and
     * fromContext reads bit rate and frame rate from getDefaultProfile instead.
     */
    private int camcorderProfile = -1000; // -1000 means fit to screen size
    private int videoWidth = 1080;
    private int videoHeight = 1920;
    private int videoEncoder = MediaRecorder.VideoEncoder.DEFAULT;
    private int videoFrameRate = 30;
    /**
     * 40 Mbps and 30 fps stay only when CamcorderProfile.get returns null in fromContext.
     */
    private int videoBitRate = 40 * 1000000;

    private int orientationHint = -1;

    private int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
    private Uri outputUri;
    private String outputPath;
    private String fileName;

    static {
        outputDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).toString() + "/ScreenRecorder";
    }

    public ScreenRecorderConfig() {
        super();
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them: the boolean pair,
     * notification fields, size, countdown, the ints, then URI, path and name. Any change to one
     * method needs the same change in the other.
     */
    private ScreenRecorderConfig(Parcel src) {
        super();
        final boolean[] mboolean = new boolean[2];
        src.readBooleanArray(mboolean);
        this.audioEnabled = mboolean[0];
        this.screenOffStop = mboolean[1];

        this.notificationTitle = src.readString();
        this.notificationDescription = src.readString();
        this.notificationIconId = src.readInt();
        this.notificationIntent = src.readParcelable(Intent.class.getClassLoader());

        this.maxFileSize = src.readLong();

        this.countdown = src.readInt();

        this.audioEncoder = src.readInt();
        this.videoSource = src.readInt();
        this.audioSource = src.readInt();
        this.videoFrameRate = src.readInt();
        this.videoBitRate = src.readInt();
        this.audioBitRate = src.readInt();
        this.audioSamplingRate = src.readInt();
        this.videoWidth = src.readInt();
        this.videoHeight = src.readInt();
        this.videoEncoder = src.readInt();
        this.orientationHint = src.readInt();
        this.outputFormat = src.readInt();
        this.outputUri = src.readParcelable(Uri.class.getClassLoader());
        this.outputPath = src.readString();
        this.fileName = src.readString();
    }

    /**
     * Check the profile is supported or not on this device.
     */
    private static boolean isProfileSupported(int profile, int rWidth, int rHeight) {
        Point point;
        // The size test assigns point inside the condition, so getProfileSize runs only after
        // hasProfile passes. A profile fits when both its short and long sides are within the
        // screen's x and y.
        return CamcorderProfile.hasProfile(profile) &&
                ((point = getProfileSize(profile)).x <= rWidth) && (point.y <= rHeight);
    }

    private static void addSupportedProfile(ArrayList<ProfileOption> profiles, int profile, int rWidth, int rHeight) {
        Point point;
        // -1000 skips the hasProfile check because it is not a device profile. Its size is the
        // screen size itself, so it passes the fit test unless the screen size changes between the
        // two reads.
        if ((CamcorderProfile.hasProfile(profile) || profile == -1000) &&
                (point = getProfileSize(profile)).x <= rWidth && point.y <= rHeight) {
            profiles.add(new ProfileOption(profile, getProfileLabel(profile)));
        }
    }

    /**
     * Returns the first ID, in this fixed order, that the device has and that fits the screen. IDs
     * 10, 11, 12 and 9 are tried only on API 30 and above. If none fits, it falls back to 1, which
     * is not size-checked.
     */
    public static int getDefaultProfile() {
        Point point = AndroidUtils.getScreenSize(ScreenLockUtils.getAppContext(), true);
        int rWidth = point.x, rHeight = point.y;
        if (Build.VERSION.SDK_INT >= 30 && isProfileSupported(10, rWidth, rHeight)) {
            return 10;
        }
        if (isProfileSupported(8, rWidth, rHeight)) {
            return 8;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            if (isProfileSupported(11, rWidth, rHeight)) {
                return 11;
            }
            if (isProfileSupported(12, rWidth, rHeight)) {
                return 12;
            }
        }
        if (isProfileSupported(6, rWidth, rHeight)) {
            return 6;
        }
        if (isProfileSupported(5, rWidth, rHeight)) {
            return 5;
        }
        if (isProfileSupported(4, rWidth, rHeight)) {
            return 4;
        }
        if (Build.VERSION.SDK_INT >= 30 && isProfileSupported(9, rWidth, rHeight)) {
            return 9;
        }
        if (isProfileSupported(7, rWidth, rHeight)) {
            return 7;
        }
        if (isProfileSupported(3, rWidth, rHeight)) {
            return 3;
        }
        if (isProfileSupported(2, rWidth, rHeight)) {
            return 2;
        }
        return 1;
    }

    public static ScreenRecorderConfig fromContext(Context context) {
        ScreenRecorderConfig config = new ScreenRecorderConfig();
        config.notificationTitle = context.getString(R.string.screen_record_notification_title);
        config.notificationDescription = context.getString(
                R.string.click_to_stop_recording);
        // Here the countdown comes from preferences, replacing the 3000 default.
        config.countdown = ScreenRecorderPrefs.getInstance().getCountdown();

        // The chosen ID is stored and also sets the frame size. For example, QUALITY_1080P gives
        // 1080 wide by 1920 high, and -1000 gives the screen size.
        int profile = config.camcorderProfile = ScreenRecorderPrefs.getInstance().getResolution();
        Point point = getProfileSize(profile);
        config.videoWidth = point.x;
        config.videoHeight = point.y;
        config.screenOffStop = ScreenRecorderPrefs.getInstance().isScreenOffStop();
        // Only preference value 1 turns on audio, from the microphone. Any other value disables
        // audio and stores -1 as the source, which isAudioEnabled and the permission sets in the
        // activity depend on.
        if (ScreenRecorderPrefs.getInstance().getAudioSource() == 1) {
            config.audioSource = MediaRecorder.AudioSource.MIC;
            config.audioEnabled = true;
        } else {
            config.audioSource = -1;
            config.audioEnabled = false;
        }
        CamcorderProfile profile1;
        if (config.camcorderProfile == -1000) {
            profile1 = CamcorderProfile.get(getDefaultProfile());
        } else {
            profile1 = CamcorderProfile.get(config.camcorderProfile);
        }
        if (profile1 != null) {
            config.videoBitRate = profile1.videoBitRate;
            config.videoFrameRate = profile1.videoFrameRate;
        }
        // The timestamp follows yyyy-MM-dd-HH-mm-ss in the default locale, so names are unique
        // down to the second. Two configs built in the same second get the same path.
        config.setFileName("ScreenRecord_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date()) + ".mp4");
        String dirPath = ScreenRecorderConfig.outputDirectory;

        // When external storage is not mounted, the app's internal files directory is used
        // instead. The public folder is created on demand, and the mkdirs result is not checked.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } else {
            dirPath = context.getFilesDir().toString();
        }
        config.setOutputPath(dirPath + "/" + config.getFileName());
        return config;
    }

    /**
     * Sizes are portrait, with x as the short side and y as the long side, so 720P gives 720x1280.
     * This matches the screen point used by the fit checks. Unknown IDs fall back to 720x1280.
     */
    public static Point getProfileSize(int profile) {
        Point point = new Point();
        switch (profile) {
            case CamcorderProfile.QUALITY_QCIF:
                point.x = 144;
                point.y = 176;
                break;
            case CamcorderProfile.QUALITY_720P:
                point.x = 720;
                point.y = 1280;
                break;
            case CamcorderProfile.QUALITY_1080P:
                point.x = 1080;
                point.y = 1920;
                break;
            case CamcorderProfile.QUALITY_2160P:
                point.x = 2160;
                point.y = 3840;
                break;
            case CamcorderProfile.QUALITY_CIF:
                point.x = 288;
                point.y = 352;
                break;
            case CamcorderProfile.QUALITY_QVGA:
                point.x = 240;
                point.y = 320;
                break;
            case CamcorderProfile.QUALITY_480P:
                point.x = 480;
                point.y = 720;
                break;
            case CamcorderProfile.QUALITY_4KDCI:
                point.x = 2160;
                point.y = 4096;
                break;
            case CamcorderProfile.QUALITY_2K:
                point.x = 1080;
                point.y = 2048;
                break;
            case CamcorderProfile.QUALITY_QHD:
                point.x = 1440;
                point.y = 2560;
                break;
            case CamcorderProfile.QUALITY_VGA:
                point.x = 480;
                point.y = 640;
                break;
            case -1000:
                point = AndroidUtils.getScreenSize(ScreenLockUtils.getAppContext(), true);
                break;
            default:
                point.x = 720;
                point.y = 1280;
                break;
        }
        return point;
    }

    /**
     * Labels list the long side first, the reverse of getProfileSize. The fit-to-screen label
     * prints point.y before point.x for the same reason. Unknown IDs get the 720P label.
     */
    public static String getProfileLabel(int profile) {
        switch (profile) {
            case CamcorderProfile.QUALITY_QCIF:
                return "QCIF (176 x 144)";
            case CamcorderProfile.QUALITY_720P:
                return "720P (1280 x 720)";
            case CamcorderProfile.QUALITY_1080P:
                return "1080P (1920 x 1080)";
            case CamcorderProfile.QUALITY_CIF:
                return "CIF (352 x 288)";
            case CamcorderProfile.QUALITY_480P:
                return "480P (720 x 480)";
            case CamcorderProfile.QUALITY_4KDCI:
                return "4K (4096 x 2160)";
            case CamcorderProfile.QUALITY_QHD:
                return "QHD (2560 x 1440)";
            case CamcorderProfile.QUALITY_QVGA:
                return "QVGA (320x240)";
            case CamcorderProfile.QUALITY_VGA:
                return "VGA (640 x 480)";
            case CamcorderProfile.QUALITY_2160P:
                return "2160P (3840x2160)";
            case CamcorderProfile.QUALITY_2K:
                return "2K (2048 x 1080)";
            case -1000:
                Point point = AndroidUtils.getScreenSize(ScreenLockUtils.getAppContext(), true);
                return ScreenLockUtils.getAppContext().getResources().getString(R.string.fit_screen_size) + " (" + point.y + " x " + point.x + ")";
            default:
                return "720P (1280 x 720)";
        }
    }

    /**
     * Builds the list from smallest to largest frame. Profiles the device lacks or that exceed the
     * screen are dropped, and VGA, 2K, QHD and 4KDCI are tried only on API 30 and above.
     * Fit-to-screen is always considered last.
     */
    public static ArrayList<ProfileOption> getSupportedProfiles() {
        Point point = AndroidUtils.getScreenSize(ScreenLockUtils.getAppContext(), true);
        int rWidth = point.x, rHeight = point.y;
        final ArrayList<ProfileOption> outProfiles = new ArrayList<>();
        addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_QCIF, rWidth, rHeight);
        addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_CIF, rWidth, rHeight);
        addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_QVGA, rWidth, rHeight);
        if (Build.VERSION.SDK_INT >= 30) {
            addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_VGA, rWidth, rHeight);
        }
        addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_480P, rWidth, rHeight);
        addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_720P, rWidth, rHeight);
        addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_1080P, rWidth, rHeight);
        if (Build.VERSION.SDK_INT >= 30) {
            addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_2K, rWidth, rHeight);
            addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_QHD, rWidth, rHeight);
        }
        addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_2160P, rWidth, rHeight);
        if (Build.VERSION.SDK_INT >= 30) {
            addSupportedProfile(outProfiles, CamcorderProfile.QUALITY_4KDCI, rWidth, rHeight);
        }
        addSupportedProfile(outProfiles, -1000, rWidth, rHeight);
        return outProfiles;
    }

    public int getVideoEncoder() {
        return videoEncoder;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoSource() {
        return videoSource;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isScreenOffStop() {
        return screenOffStop;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * Copies each field into a new instance one by one. The Intent and Uri references are
     * assigned, not rebuilt, so both configs point at the same objects. camcorderProfile is not
     * copied and keeps its default.
     */
    @Override
    public ScreenRecorderConfig clone() {
        try {
            super.clone();
        } catch (CloneNotSupportedException e) {
        }
        final ScreenRecorderConfig result = new ScreenRecorderConfig();
        result.audioEnabled = this.audioEnabled;
        result.screenOffStop = this.screenOffStop;

        result.notificationTitle = this.notificationTitle;
        result.notificationDescription = this.notificationDescription;
        result.notificationIconId = this.notificationIconId;
        result.notificationIntent = this.notificationIntent;

        result.maxFileSize = this.maxFileSize;

        result.countdown = this.countdown;

        result.audioEncoder = this.audioEncoder;
        result.audioSource = this.audioSource;
        result.videoBitRate = this.videoBitRate;
        result.audioBitRate = this.audioBitRate;
        result.audioSamplingRate = this.audioSamplingRate;

        result.videoSource = this.videoSource;
        result.videoWidth = this.videoWidth;
        result.videoHeight = this.videoHeight;
        result.videoEncoder = this.videoEncoder;
        result.videoFrameRate = this.videoFrameRate;

        result.orientationHint = this.orientationHint;
        result.outputFormat = this.outputFormat;
        result.outputUri = this.outputUri;

        result.fileName = this.fileName;
        result.outputPath = this.outputPath;
        return result;
    }

    public int getAudioEncoder() {
        return audioEncoder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public int getAudioSamplingRate() {
        return audioSamplingRate;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getCountdown() {
        return countdown;
    }

    public String getFileName() {
        return fileName;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public String getNotificationDescription() {
        return notificationDescription;
    }

    public Intent getNotificationIntent() {
        return notificationIntent;
    }

    public int getNotificationIconId() {
        return notificationIconId;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public int getOrientationHint() {
        return orientationHint;
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public String toString() {
        String str = "mIsAudioEnabled: " + this.audioEnabled + "\n";
        str = str + "mIsScreenOffStop: " + this.screenOffStop + "\n";
        str = str + "mNotificationTitle: " + this.notificationTitle + "\n";
        str = str + "mNotificationDescription: " + this.notificationDescription + "\n";
        str = str + "mNotificationSmallIconResourceId: " + this.notificationIconId + "\n";
        str = str + "mNotificationIntent: " + this.notificationIntent + "\n";
        str = str + "mMaxFileSize: " + this.maxFileSize + "\n";
        str = str + "mCountdownValue: " + this.countdown + "\n";
        str = str + "mAudioEncoder: " + this.audioEncoder + "\n";
        str = str + "mVideoSource: " + this.videoSource + "\n";
        str = str + "mAudioSource: " + this.audioSource + "\n";
        str = str + "mVideoFrameRate: " + this.videoFrameRate + "\n";
        str = str + "mVideoEncodingBitRate: " + this.videoBitRate + "\n";
        str = str + "mAudioEncodingBitRate: " + this.audioBitRate + "\n";
        str = str + "mAudioSamplingRate: " + this.audioSamplingRate + "\n";
        str = str + "mVideoWidth: " + this.videoWidth + "\n";
        str = str + "mVideoHeight: " + this.videoHeight + "\n";
        str = str + "mVideoEncoder: " + this.videoEncoder + "\n";
        str = str + "mOrientationHint: " + this.orientationHint + "\n";
        str = str + "mOutputFormat: " + this.outputFormat + "\n";
        str = str + "mOutputUri: " + this.outputUri + "\n";
        str = str + "mOutputPath: " + this.outputPath + "\n";
        str = str + "mFileName: " + this.fileName + "\n";
        return str;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The two flags are packed into one boolean array. The private Parcel constructor unpacks
        // them from a two-element array in the same positions.
        boolean[] mboolean = new boolean[2];
        mboolean[0] = this.audioEnabled;
        mboolean[1] = this.screenOffStop;
        dest.writeBooleanArray(mboolean);

        dest.writeString(this.notificationTitle);
        dest.writeString(this.notificationDescription);
        dest.writeInt(this.notificationIconId);
        dest.writeParcelable(this.notificationIntent, flags);

        dest.writeLong(this.maxFileSize);

        dest.writeInt(this.countdown);

        dest.writeInt(this.audioEncoder);
        dest.writeInt(this.videoSource);
        dest.writeInt(this.audioSource);
        dest.writeInt(this.videoFrameRate);
        dest.writeInt(this.videoBitRate);
        dest.writeInt(this.audioBitRate);
        dest.writeInt(this.audioSamplingRate);
        dest.writeInt(this.videoWidth);
        dest.writeInt(this.videoHeight);
        dest.writeInt(this.videoEncoder);
        dest.writeInt(this.orientationHint);
        dest.writeInt(this.outputFormat);
        dest.writeParcelable(this.outputUri, flags);
        dest.writeString(this.outputPath);
        dest.writeString(this.fileName);
    }

    /**
     * Pairs a quality ID with its display label. getSupportedProfiles creates these only through
     * addSupportedProfile.
     */
    public static class ProfileOption {
        String label;

        int profileId;

        ProfileOption(int profile, String pro) {
            this.profileId = profile;
            this.label = pro;
        }
    }

}
