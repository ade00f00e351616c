/*
 * Holds one offer-wall app's data as a Serializable bean with protected fields, so subclasses read
 * and write them directly. Two constructors fill different subsets: one the download state (type,
 * size, status, progress, retries), the other the display URLs, package, actions, counts, weight
 * and jifen. Fields a constructor skips keep their declared defaults, so download_count stays
 * "10万" after the first constructor and adType stays 0 after the second; filePath is only ever set
 * by its setter. The remaining methods are plain getters and setters with no checks.
 */
package com.drameria.ad.model.entity;

import java.io.Serializable;

/**
 * 积分墙每个应用信息的Model类
 */
public class AdAppEntity implements Serializable {

    /**
     * A fixed id keeps deserialization from rejecting saved instances after recompiles that leave
     * the fields compatible.
     */
    private static final long serialVersionUID = 1L;

    protected String name;
    protected String jianjie;
    protected String iconUrl;
    protected String apkUrl;
    protected String detail_url;
    protected String float_url;
    protected String banner_url;
    protected String fullscreen_url;
    protected String packageName;

    //应用是否要打开或下载、展示
    protected int bannerAction;
    /**
     * Set only by the second constructor or its setter; otherwise 0.
     */
    protected int offerWallAction;
    /**
     * Overwritten only by the second constructor or its setter.
     */
    protected String download_count = "10万";//下载量
    /**
     * Both argument constructors overwrite this default, even with null.
     */
    protected String fileSize = "0";//下载文件的大小
    /**
     * Only the first constructor sets this; the second leaves it 0.
     */
    protected int adType = 0;
    /**
     * Only the second constructor sets weight; the first leaves it 0.
     */
    protected int weight = 0;
    /**
     * Only the second constructor sets jifen; the first leaves it 0.
     */
    protected int jifen = 0;
    /**
     * These three download fields are set only by the first constructor and stay 0 after the
     * others.
     */
    protected int downloadStatus;
    protected int downloadProgress;
    protected int retryCount;
    /**
     * No constructor sets this; it is null until setFilePath is called.
     */
    protected String filePath;

    /**
     * Leaves every field at its declared default, for filling through the setters.
     */
    public AdAppEntity() {
    }

    /**
     * 下载
     * @param name
     * @param jianjie
     * @param iconUrl
     * @param apkUrl
     * @param adType
     * @param fileSize
     * @param downloadStatus
     * @param downloadProgress
     * @param retryCount
     */
    public AdAppEntity(String name, String jianjie, String iconUrl, String apkUrl,
                       int adType, String fileSize, int downloadStatus, int downloadProgress, int retryCount) {
        // Sets name, jianjie, the icon and APK URLs plus the download state; the detail, float,
        // banner and fullscreen URLs, packageName, both actions, weight and jifen stay null or 0.
        this.name = name;
        this.jianjie = jianjie;
        this.iconUrl = iconUrl;
        this.apkUrl = apkUrl;
        this.adType = adType;
        this.fileSize = fileSize;
        this.downloadStatus = downloadStatus;
        this.downloadProgress = downloadProgress;
        this.retryCount = retryCount;
    }

    /**
     * Sets the display and ranking data; adType, downloadStatus, downloadProgress, retryCount and
     * filePath keep their defaults of 0 or null.
     */
    public AdAppEntity(String name, String jianjie, String iconUrl, String apkUrl,
                       String detail_url, String float_url, String banner_url, String fullscreen_url,
                       String packageName, int bannerAction, int offerWallAction,
                       String download_count, String fileSize, int weight, int jifen) {
        this.name = name;
        this.jianjie = jianjie;
        this.iconUrl = iconUrl;
        this.apkUrl = apkUrl;
        this.detail_url = detail_url;
        this.float_url = float_url;
        this.banner_url = banner_url;
        this.fullscreen_url = fullscreen_url;
        this.packageName = packageName;
        this.bannerAction = bannerAction;
        this.offerWallAction = offerWallAction;
        this.download_count = download_count;
        this.fileSize = fileSize;
        this.weight = weight;
        this.jifen = jifen;
    }

    public int getAdType() {
        return adType;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public int getBannerAction() {
        return bannerAction;
    }

    public String getBanner_url() {
        return banner_url;
    }

    public String getDetail_url() {
        return detail_url;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * Returns "10万" unless the second constructor or setDownload_count replaced it.
     */
    public String getDownload_count() {
        return download_count;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFloat_url() {
        return float_url;
    }

    public String getFullscreen_url() {
        return fullscreen_url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getJianjie() {
        return jianjie;
    }

    public int getJifen() {
        return jifen;
    }

    public String getName() {
        return name;
    }

    public int getOfferWallAction() {
        return offerWallAction;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getWeight() {
        return weight;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public void setBannerAction(int bannerAction) {
        this.bannerAction = bannerAction;
    }

    public void setBanner_url(String banner_url) {
        this.banner_url = banner_url;
    }

    public void setDetail_url(String detail_url) {
        this.detail_url = detail_url;
    }

    /**
     * Stores the value as given, with no range check on progress.
     */
    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDownload_count(String download_count) {
        this.download_count = download_count;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setFloat_url(String float_url) {
        this.float_url = float_url;
    }

    public void setFullscreen_url(String fullscreen_url) {
        this.fullscreen_url = fullscreen_url;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setJianjie(String jianjie) {
        this.jianjie = jianjie;
    }

    public void setJifen(int jifen) {
        this.jifen = jifen;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOfferWallAction(int offerWallAction) {
        this.offerWallAction = offerWallAction;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Accepts any int, including negatives.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
