/*
 * Disk-backed ProxyCache: data is appended to a ".download" file, which complete renames to the
 * final name and reopens read-only. A sibling ".size" file holds the expected total length
 * reported by the Source. A file may begin with the 3-byte marker "ZZV", followed by a 29-byte
 * header and an encrypted first 1024-byte block. detectEncryption records this in headerState, and
 * read2 then shifts offsets past those 32 bytes and decrypts the first block when reading from the
 * start. Public state-changing methods are synchronized because raf and file are replaced on
 * completion.
 */
package com.bradedex.zzplay.module.zzv;

import com.bradedex.voltmemomobile.PackCore.ZZVDecrypt;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * {@link ProxyCache} that uses file for storing data.
 */
public class FileCache implements ProxyCache {

    public static final String DOWNLOAD_SUFFIX = ".download";
    public static final String SIZE_SUFFIX = ".size";
    public static final String EMPTY = "";
    private static final int HEADER_LENGTH = 3;
    private static final int BLOCK_SIZE = 1024;
    private static final int ENCRYPT_HEADER_SIZE = 29;
    /**
     * 3 + 29 + 1024 = 1056: the smallest read from offset 0 for which the first block is
     * decrypted.
     */
    public  static final int MIN_ENCRYPTED_READ = HEADER_LENGTH + ENCRYPT_HEADER_SIZE + BLOCK_SIZE;

    private RandomAccessFile raf;
    public  File file;
    /**
     * -1 means unknown (file shorter than 3 bytes or the header read failed), 0 means a plain file
     * and 1 means a "ZZV" file.
     */
    private int headerState = -1;

    /**
     * Whether the final file exists decides completion: if it does, it is opened read-only;
     * otherwise the ".download" file is opened read-write and created if missing.
     */
    public FileCache(File file, Source source) throws ProxyCacheException {
        try {
            QuestionPageData.checkNotNull(file);
            QuestionItem.makeDirectory(file.getParentFile());
            boolean completed = file.exists();
            this.file = completed ? file : new File(file.getParentFile(), file.getName() + DOWNLOAD_SUFFIX);
            this.raf = new RandomAccessFile(this.file, completed ? "r" : "rw");
            detectEncryption();
            saveSourceLength(source);
        } catch (IOException e) {
            throw new ProxyCacheException("Error using file " + file + " as disc cache", e);
        }
    }

    /**
     * 生成临时数据文件，如果cache文件就是已下载完的文件，则直接使用
     */
    public FileCache(File file) throws ProxyCacheException {
        try {
            QuestionPageData.checkNotNull(file);
            QuestionItem.makeDirectory(file.getParentFile());
            boolean completed = file.exists();
            this.file = completed ? file : new File(file.getParentFile(), file.getName() + DOWNLOAD_SUFFIX);
            this.raf = new RandomAccessFile(this.file, completed ? "r" : "rw");
            detectEncryption();
        } catch (IOException e) {
            throw new ProxyCacheException("Error using file " + file + " as disc cache", e);
        }
    }

    /**
     * 读取文件头，判断是否为以"ZZV"开头的加密文件
     */
    private void detectEncryption(){
        // Needs at least 3 bytes on disk, and seeks back to 0 afterwards; an IOException leaves
        // the state at -1, so read2 retries later.
        headerState = -1;
        if(file.exists() && raf != null && file.length() >= HEADER_LENGTH){
            try {
                raf.seek(0);
                byte[] header = new byte[HEADER_LENGTH];
                raf.read(header, 0, HEADER_LENGTH);
                String head = QuestionItem.bytesToString(header);
                if ("ZZV".equals(head))
                    headerState = 1;
                else
                    headerState = 0;
                raf.seek(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            headerState = -1;
        }
    }

    private boolean isDownloading(File file){
        return file.getName().endsWith(DOWNLOAD_SUFFIX);
    }

    /**
     * Only while downloading, and only when the source reports a positive length that differs from
     * the stored one; setLength truncates so a shorter number leaves no trailing digits from an
     * earlier value.
     */
    private void saveSourceLength(Source source) throws ProxyCacheException {
        if(!isCompleted()){
            long len = source.available();
            if(len > 0 && len != getExpectedSize()) {
                try {
                    File f = new File(file.getParentFile(), file.getName() + SIZE_SUFFIX);
                    RandomAccessFile randomAccessFile = new RandomAccessFile(f,"rw");
                    byte[] bts = String.valueOf(len).getBytes("UTF-8");
                    randomAccessFile.write(bts, 0, bts.length);
                    randomAccessFile.setLength(bts.length);
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void deleteSizeFile() throws ProxyCacheException {
        File f = new File(file.getParentFile(), file.getName() + SIZE_SUFFIX);
        if(f.exists()) {
            boolean r = f.delete();
            if (!r)
                throw new ProxyCacheException("Error delete temp recordFile " + f);
        }
    }

    /**
     * raf is closed before the rename and reopened read-only afterwards, so any later append
     * throws. Example: "a.mp4.download" becomes "a.mp4".
     */
    @Override
    public synchronized void complete() throws ProxyCacheException {
        if (isCompleted()) {
            return;
        }

        close();
        deleteSizeFile();

        String fileName = EMPTY + file.getName().substring(0,file.getName().length() - DOWNLOAD_SUFFIX.length());
        File completedFile = new File(file.getParentFile(), fileName);
        boolean renamed = file.renameTo(completedFile);
        if (!renamed) {
            throw new ProxyCacheException("Error renaming file " + file + " to " + completedFile + " for completion!");
        }
        file = completedFile;
        try {
            raf = new RandomAccessFile(file, "r");
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening " + file + " as disc cache", e);
        }
    }

    @Override
    public synchronized int available() throws ProxyCacheException {
        try {
            return (int) raf.length();
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading length of file " + file, e);
        }
    }

    @Override
    public synchronized void append(byte[] data, int length) throws ProxyCacheException {
        try {
            if (isCompleted()) {
                throw new ProxyCacheException("Error append cache: cache file " + file + " is completed!");
            }
            // Seeking to the end first makes every append land after existing data, whatever
            // position an earlier read left.
            raf.seek(available());
            raf.write(data, 0, length);
        } catch (IOException e) {
            String format = "Error writing %d bytes to %s from buffer with size %d";
            String error = String.format(format, length, raf, data.length);
            throw new ProxyCacheException(error, e);
        }
    }

    @Override
    public synchronized boolean isCompleted() {
        return !isDownloading(file);
    }

    @Override
    public synchronized void close() throws ProxyCacheException {
        try {
            raf.close();
        } catch (IOException e) {
            throw new ProxyCacheException("Error closing file " + file, e);
        }
    }

    /**
     * offset counts payload bytes, not raw file bytes: for a "ZZV" file the raw position is offset
     * + 32, so offset 100 reads from raw byte 132. A read from offset 0 of at least 1056 bytes
     * decrypts the first 1024 bytes with the 29-byte header, then appends length − 1024 further
     * bytes and returns the sum of bytes read.
     */
    @Override
    public synchronized int read2(byte[] buffer, long offset, int length) throws ProxyCacheException {
        try {
            // The file may have been too short to classify at construction, so detection is
            // retried here.
            if(headerState == -1)
                detectEncryption();
            raf.seek(offset);
            if(headerState == 1){
                long pos;
                int readBytes;

                pos = offset + HEADER_LENGTH;
                raf.seek(pos);

                /**
                 * 从头读取时，先解密前1024字节，再拼接其后的数据
                 */
                if(offset == 0 && MIN_ENCRYPTED_READ <= length) {
                    byte[] header = new byte[ENCRYPT_HEADER_SIZE];
                    raf.read(header, 0, ENCRYPT_HEADER_SIZE);
                    pos += ENCRYPT_HEADER_SIZE;
                    raf.seek(pos);
                    byte[] block = new byte[BLOCK_SIZE];
                    readBytes = raf.read(block, 0, BLOCK_SIZE);
                    ZZVDecrypt.decryptZZVideo(header,block);
                    pos += BLOCK_SIZE;
                    raf.seek(pos);
                    byte[] remain = new byte[length - BLOCK_SIZE];
                    readBytes += raf.read(remain, 0, length - BLOCK_SIZE);
                    System.arraycopy(block, 0, buffer, 0, BLOCK_SIZE);
                    System.arraycopy(remain, 0, buffer, BLOCK_SIZE, length - BLOCK_SIZE);
                    return readBytes;
                }else{
                    pos += ENCRYPT_HEADER_SIZE;
                    raf.seek(pos);
                }
            }
            return raf.read(buffer, 0, length);
        } catch (IOException e) {
            String format = "Error reading %d bytes with offset %d from file[%d bytes] to buffer[%d bytes]";
            String error = String.format(format, length, offset, available(), buffer.length);
            throw new ProxyCacheException(error, e);
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * 32 for a "ZZV" file, otherwise 0; callers can use it to convert payload positions to raw
     * file positions.
     */
    public int getHeaderOffset(){
        return headerState == 1 ? (HEADER_LENGTH + ENCRYPT_HEADER_SIZE) : 0;
    }

    /**
     * Payload length without marker and header; a raw file of 5000 bytes marked "ZZV" gives 4968.
     * Returns 0 if the length cannot be read.
     */
    public int getCachedLength(){
        try {
            switch(headerState){
                // 此时尚未加密，也就没有多余的数据内容
                case -1:
                case 0:
                default:
                    return available();
                case 1:
                    return available() - HEADER_LENGTH - ENCRYPT_HEADER_SIZE;
            }
        } catch (ProxyCacheException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns -1 when the ".size" file is missing, cannot be read, or does not hold a decimal
     * number.
     */
    public long getExpectedSize(){
        File f = new File(file.getParentFile(), file.getName() + SIZE_SUFFIX);
        if(!f.exists())
            return -1;
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(f,"r");
            int len = (int)f.length();
            byte[] bts = new byte[len];
            randomAccessFile.read(bts, 0, len);
            randomAccessFile.close();
            return Long.valueOf(QuestionItem.bytesToString(bts));
        } catch (IOException e) {
            e.printStackTrace();
        } catch(NumberFormatException e){

        }
        return -1;
    }
}
