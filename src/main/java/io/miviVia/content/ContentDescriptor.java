/*
 * A mutable description of one piece of content to transfer: its source (an input stream or an
 * in-memory byte array), the name it gets at the destination, ratings, an optional thumbnail,
 * timestamps, permissions and a distribution policy. A constructor picks the source and the
 * initial names, and every setter returns the same instance so calls can be chained. isInputStream
 * reports which source applies, and a non-null stream takes precedence over the byte array.
 * whenCreated and lastChanged default to the current time, while creationTime, lastModifiedTime
 * and lastAccessTime stay 0 until set.
 */
package io.miviVia.content;

import io.miviVia.MiviVia;
import io.miviVia.MiviViaException;
import io.miviVia.policy.DistributionPolicy;

import java.io.InputStream;
import java.util.Arrays;

/**
 * The ContentDescriptor class provides information about the actual content (files,http,jpeg etc) which will be transferred in an addContent, updateContent, FetchContent or RemoveContent API call
 */
public final class ContentDescriptor {
    /**
     * Both constructors set fromFileName and toFileName to the same name, and setToFileName later
     * changes only the destination name.
     */
    public String fromFileName;
    public FileType fileType;
    public InputStream inputStream;
    public byte[] content;
    public String toFileName;
    public ContentRating fileContentRating = ContentRating.U;
    public byte[] thumbnail;
    public ContentRating thumbnailContentRating = ContentRating.U;
    public String thumbnailMIMEType;
    /**
     * Both defaults are read from the MiviVia instance's OS adapter each time an object is
     * constructed, through two separate calls, so they can differ by a tick.
     */
    public long whenCreated = MiviVia.getInstance().getOSAdapter().getSystemCurrentTimeMillis();
    public long lastChanged = MiviVia.getInstance().getOSAdapter().getSystemCurrentTimeMillis();
    public DistributionPolicy distributionPolicy = DistributionPolicy.DEFAULT_DISTRIBUTION_POLICY;
    /**
     * Each descriptor creates its own RootChunkID, and the final field means that object is never
     * replaced, though its contents can still change.
     */
    public final RootChunkID rootChunkID = new RootChunkID();
    public String contentDescription = "";
    public boolean transferToMyFederation = false;
    public boolean writePermission = true;
    public boolean executePermission = false;
    /**
     * Unlike whenCreated and lastChanged, these three start at 0 and stay 0 unless their setters
     * are called.
     */
    public long creationTime;
    public long lastModifiedTime;
    public long lastAccessTime;

    /**
     * Returns true if the input stream of this contentDescriptor should be used to supply the content.
     * If false then the content byte array will be used
     *
     * @return A boolean indicated whether the input stream is being used to obtain the content
     */
    public boolean isInputStream() {
        // Only the stream's presence is checked, so a descriptor holding both a stream and content
        // reports true, and setInputStream(null) switches it back to the byte array.
        return inputStream != null;
    }

    /**
     * The stream constructor leaves content null, so isInputStream is true as long as a non-null
     * stream is passed.
     */
    public ContentDescriptor(String fileName, FileType fileType, InputStream inputStream) {
        this.fromFileName = fileName;
        this.toFileName = fileName;
        this.fileType = fileType;
        this.inputStream = inputStream;
    }

    /**
     * The array is stored by reference rather than copied, so later writes to the caller's buffer
     * change the content this descriptor supplies.
     */
    public ContentDescriptor(String fileName, FileType fileType, byte[] inputBuffer) {
        this.fromFileName = fileName;
        this.toFileName = fileName;
        this.fileType = fileType;
        this.content = inputBuffer;
    }

    public ContentDescriptor setToFileName(String toFileName) {
        this.toFileName = toFileName;
        return this;
    }

    public ContentDescriptor setCreateTime(long createTime) {
        this.creationTime = createTime;
        return this;
    }

    public ContentDescriptor setLastModifiedTime(long modifiedTime) {
        this.lastModifiedTime = modifiedTime;
        return this;
    }

    public ContentDescriptor setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
        return this;
    }

    public ContentDescriptor setWritePermission(boolean writePermission) {
        this.writePermission = writePermission;
        return this;
    }

    public ContentDescriptor setExecutePermission(boolean executePermission) {
        this.executePermission = executePermission;
        return this;
    }

    public ContentDescriptor setTransferToMyFederation(boolean transfer) {
        this.transferToMyFederation = transfer;
        return this;
    }

    public ContentDescriptor setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    public ContentDescriptor setDistributionPolicy(DistributionPolicy distributionPolicy) {
        this.distributionPolicy = distributionPolicy;
        return this;
    }

    public ContentDescriptor setFromFileName(String fileName) {
        this.fromFileName = fileName;
        return this;
    }

    public ContentDescriptor setFileContentRating(ContentRating contentRating) {
        this.fileContentRating = contentRating;
        return this;
    }

    public ContentDescriptor setFileContentType(FileType fileType) {
        this.fileType = fileType;
        return this;
    }

    public ContentDescriptor setWhenCreated(long whenCreated) {
        this.whenCreated = whenCreated;
        return this;
    }

    public ContentDescriptor setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
        return this;
    }

    public ContentDescriptor setThumbnailContentRating(ContentRating contentRating) {
        this.thumbnailContentRating = contentRating;
        return this;
    }

    /**
     * Both arguments are checked before either field is assigned, so a rejected call leaves any
     * earlier thumbnail and MIME type unchanged.
     */
    public ContentDescriptor setThumbnail(String thumbnailMIMEType, byte[] thumbnail) {
        if(thumbnailMIMEType == null || thumbnail == null){
            throw new MiviViaException("Illegal parameter in setThumbnail, contentType and thumbnail must both be set to non-null values");
        }
        this.thumbnailMIMEType = thumbnailMIMEType;
        this.thumbnail = thumbnail;
        return this;
    }

    public ContentDescriptor setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }

    public ContentDescriptor setContent(byte[] content) {
        this.content = content;
        return this;
    }

    /**
     * String.getBytes() encodes with the platform default charset, so the same text can produce
     * different bytes on different machines, and a null argument throws NullPointerException.
     */
    public ContentDescriptor setContent(String content) {
        this.content = content.getBytes();
        return this;
    }

    @Override
    public String toString() {
        // The content and thumbnail arrays are printed in full by Arrays.toString, so the output
        // grows with the content; for example, three bytes print as "[1, 2, 3]".
        return "ContentDescriptor{" +
                "fileName='" + fromFileName + '\'' +
                ", fileType=" + fileType +
                ", inputStream=" + inputStream +
                ", content=" + Arrays.toString(content) +
                ", toFileName='" + toFileName + '\'' +
                ", fileContentRating=" + fileContentRating +
                ", thumbnail=" + Arrays.toString(thumbnail) +
                ", thumbnailContentRating=" + thumbnailContentRating +
                ", thumbnailMIMEType='" + thumbnailMIMEType + '\'' +
                ", whenCreated=" + whenCreated +
                ", lastChanged=" + lastChanged +
                ", distributionPolicy=" + distributionPolicy +
                ", rootChunkID=" + rootChunkID +
                ", contentDescription='" + contentDescription + '\'' +
                ", transferToMyFederation=" + transferToMyFederation +
                ", writePermission=" + writePermission +
                ", executePermission=" + executePermission +
                ", creationTime=" + creationTime +
                ", lastModifiedTime=" + lastModifiedTime +
                ", lastAccessTime=" + lastAccessTime +
                '}';
    }
}
