/*
 * Keeps an on-disk cache of certificate revocation results as empty files, one per certificate,
 * whose names carry the key, the status and the validity window, so file contents are never read
 * or written. init must set the directory first. generateCacheKey builds a key from a certificate,
 * createCache writes an entry for it and verifyCertFromCache looks it up. Every step that lists or
 * deletes files under a key runs while the static lock is held, so a lookup and a replacement
 * never interleave. Expired entries are deleted on lookup, duplicate entries keep only the latest
 * expiry, and more than 100 files are trimmed to the 50 most recently used.
 */
package com.ixvano.android.ocsplib;

import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

//CHECKSTYLE:OFF

/**
 * キャッシュファイルを操作するクラスです
 */
class CacheUtil {
    /** キャッシュファイルの拡張子 */
    private static final String CACHE_FILE_EXTENSION = ".ocsp";
    /** キャッシュ情報を含むファイル名とキャッシュステータスに含まれる区分文字 */
    private static final String CACHE_INFO_DELIMITER = "_";
    /** キャッシュを整理開始する数 */
    private static final int CACHE_CLEANUP_THRESHOLD = 100;
    /** キャッシュを整理する場合、この数分だけ残す */
    private static final int CACHE_CLEANUP_COUNT = 50;
    /** ライブラリが設定する最大のキャッシュ有効期限。単位はミリ秒。　1week * 24hour * 60min * 60sec * 1000ms */
    private static final int MAX_CACHE_EXPIRE_PERIOD = 1 * 7 * 24 * 60 * 60 * 1000;
    /** キャッシュの有効/無効状態 - 有効（有効性証明書） */
    static final int CACHE_STATUS_GOOD = 0;
    /** キャッシュの有効/無効状態 - 無効（失効） */
    static final int CACHE_STATUS_REVOKED = 1;
    /** キャッシュがない */
    static final int CACHE_STATUS_NONE = 2;
    /** ファイルオブジェクトの２つ目の引数を区切る文字(split関数用に正規表現で記述) - _、.です。*/
    private static final String CACHE_INFO_SPLITTER_REGEX = "[\\._]";
    /** キャッシュ情報の配列開始位置（文字列分割後の配列位置の0スタート） */
    private static final int CACHE_INFO_POSITION_STATUS = 2;
    /** キャッシュ情報の配列開始位置（文字列分割後の配列位置の0スタート） */
    private static final int CACHE_INFO_POSITION_THIS_UPDATE = 3;
    /** キャッシュ情報の配列開始位置（文字列分割後の配列位置の0スタート） */
    private static final int CACHE_INFO_POSITION_NEXT_UPDATE = 4;
    /** キャッシュファイルを操作するのに使うリソース */
    private static final Object sLockFileAccess = new Object();
    /** キャッシュファイルを保存するパス */
    private static File sCacheDir = null;
    /**
     * キャッシュディレクトリを設定します
     * 
     * @param cacheDir　キャッシュファイルを保存するディレクトリ
     */
    static void init(File cacheDir) {
        // Only stores the reference; the directory is not created or checked here, which is left
        // to isInitialized.
        sCacheDir = cacheDir;
    }
    
    /**
     * ライブラリに必要な初期化が完了しているかを確認する
     */
    static boolean isInitialized() {
        // True only when init has run with a directory that currently exists on disk, since every
        // cache operation lists or creates files in it.
        return (sCacheDir != null && sCacheDir.exists());        
    }

    /**
     * 一意のキー値を作成します キーの要素 * 検証対象証明書の発行者のHash値 * シリアル番号
     * 
     * @param 検証対象証明書情報
     * @return SHA-256形式のキャッシュキー
     */
    static String generateCacheKey(X509Certificate targetCert) {
        // The key is the hex SHA-256 of the issuer's X.500 name in UTF-8, an underscore, then the
        // serial number in lowercase hex, e.g. serial 31 gives the suffix _1f. It stays null if
        // SHA-256 or UTF-8 is unavailable, and createCache then writes nothing.
        String cacheKey = null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update((targetCert.getIssuerX500Principal().getName()).getBytes("UTF-8"));
            String dnHash = Hex.toHexString(md.digest());
            String serialNumber = targetCert.getSerialNumber().toString(16);
            cacheKey = dnHash + CACHE_INFO_DELIMITER + serialNumber;

            LogUtil.d("CacheKey : " + cacheKey);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.d("Internal error : SHA-256 algorithm not found. "
                    + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            LogUtil.d("Internal error : Failed  to UTF-8 encoded. "
                    + e.getMessage());
        }
        return cacheKey;
    }
    
    /**
     * キャッシュにアクセスして証明書情報を検索し、キャッシュの状態を返します
     * @param ファイルのキャッシュキー
     * @return キャッシュの状態
     */
    static int verifyCertFromCache(String cacheKey) {
        synchronized (sLockFileAccess) {
            // キャッシュキーに一致するファイルを取得
            File cacheFile = getCacheFile(cacheKey);
            // A found file is parsed only by its name, and the entry counts only while thisUpdate
            // < now < nextUpdate, with both bounds strict.
            if (cacheFile != null) {
                LogUtil.d("Cache found. " + cacheFile.getName());
                CacheInfo ci = new CacheInfo(cacheFile.getName());
                // Example: for a name ending _0_1000_5000.ocsp, now 3000 returns CACHE_STATUS_GOOD
                // and sets the file's modification time to now, which shrinkCache uses to keep
                // recently used entries; at now 5000 the file is deleted instead.
                long now = System.currentTimeMillis();
                // 有効期間にあるかを判断
                if (now > ci.getThisUpdate() && now < ci.getNextUpdate()) {
                    // キャッシュの状態を有効かどうかを返す
                    cacheFile.setLastModified(now);
                    LogUtil.d("Cache is valid. status : " + ci.getStatus());
                    return ci.getStatus();
                } else {
                    LogUtil.d("Cache is expired. (delete) " + cacheFile.getName());
                    // After deletion, control falls through to CACHE_STATUS_NONE, so the caller
                    // treats an expired entry the same as a miss.
                    cacheFile.delete();
                }
            } else {
                LogUtil.d("No cache found.");
            }
        }
        return CACHE_STATUS_NONE;
    }

    /**
     * キャッシュファイルを作成します
     * 
     * @param cacheKey
     *            キャッシュキー
     * @param status
     *            証明書の失効状態
     * @param thisUpdate
     *            OCSPレスポンス中のthisUpdate
     * @param nextUpdate
     *            OCSPレスポンス中のnextUpdate
     */
    static void createCache(String cacheKey, int status, Date thisUpdate,
            Date nextUpdate) {
        // A null key means generateCacheKey failed, and no file name can be formed without it.
        if (cacheKey == null) {
            LogUtil.d("Cachekey is null. No cache file created.");
            return;
        }
        // The response must be current: thisUpdate <= now <= nextUpdate, with inclusive bounds
        // here but strict ones in verifyCertFromCache. A null nextUpdate passes this test and is
        // rejected just below, because the name needs an end time.
        long now = System.currentTimeMillis();
        // 現在がthisUpdateからnextUpdateの範囲内かチェック
        if (now < thisUpdate.getTime()
                || (nextUpdate != null && now > nextUpdate.getTime())) {
            LogUtil.d("Current time is out of range of validation period. No cache file created.");
            return;
        }
        // nextUpdateがnullの場合、ファイル名を作成不可なのでここでチェック
        if (nextUpdate == null) {
            LogUtil.d("nextUpdate not set. No cache file created.");
            return;
        }
		
        // ファイル生成時から「自動無効化までの期間」ミリ秒後がnextUpdateより小さければこの値を利用する。
        long autoExpire = (now + MAX_CACHE_EXPIRE_PERIOD);
        
        // ファイルの作成文字列.The name structure required in this library.
        // キャッシュファイル名
        StringBuilder cacheFileName = new StringBuilder();
        // The name layout is key_status_thisUpdate_expiry.ocsp with epoch milliseconds. CacheInfo
        // splits on both '_' and '.', so fields 0 and 1 are the two halves of the key and fields 2
        // to 4 are status, thisUpdate and expiry.
        cacheFileName.append(cacheKey);
        cacheFileName.append(CACHE_INFO_DELIMITER);
        // 証明書の失効状況
        cacheFileName.append(String.valueOf(status));
        cacheFileName.append(CACHE_INFO_DELIMITER);
        // OCSPレスポンス中のthisUpdate
        cacheFileName.append(String.valueOf(thisUpdate.getTime()));
        cacheFileName.append(CACHE_INFO_DELIMITER);
        // OCSPレスポンス中のnextUpdateまたはMAX_CACHE_EXPIRE_PERIOD分の短い方
        if (autoExpire < nextUpdate.getTime()) {
            // The stored expiry is the earlier of nextUpdate and now plus one week (604,800,000
            // ms). With now 1,000 and nextUpdate 2,000,000,000 it records 604,801,000, while a
            // nextUpdate of 5,000 is kept as it is.
            cacheFileName.append(String.valueOf(autoExpire));
        } else {
            cacheFileName.append(String.valueOf(nextUpdate.getTime()));
        }
        cacheFileName.append(CACHE_FILE_EXTENSION);
        LogUtil.d("Cache file name : " + cacheFileName.toString());
        // Old files for the key are removed first, so normally only one file per key exists; the
        // new file is then created and trimming runs, all under the lock.
        synchronized (sLockFileAccess) {
            // 既存のキャッシュファイルは削除
            deleteCacheByKey(cacheKey);
            // A failed create is only logged, including the NullPointerException raised when init
            // never set a directory. The entry is then simply absent, and the next lookup returns
            // CACHE_STATUS_NONE.
            try {
                // キャッシュファイル作成
                File cache = new File(sCacheDir.getPath() + "/"
                        + cacheFileName);
                cache.createNewFile();
                LogUtil.d("Cache file created. " + cacheFileName);
            } catch (IOException | NullPointerException e) {
                // IOException -> 作成やファイル削除時にエラー
                // NullPointerException -> キャッシュファイルディレクトリ操作時にエラー
                // エラーは出せないので、ログの出力のみをして、ファイルの有無で内部判断を任せる
                // OCSP自体はキャッシュ有無にかかわらず成功させる
                LogUtil.d("Failed to create cache file. " + e.getMessage());
            }
            // キャッシュを整理
            shrinkCache();
        }
    }
    
    /**
     * キャッシュファイルを取得します。同キーのキャッシュが複数個ある場合、有効期限の長いものを返します
     * 
     * @param cacheKey
     *            キーで対象ファイルを検索します
     * @return 　キャッシュファイルを返します。また同キーが複数ある場合は、有効期限の長いもののみを残し、他は削除をします
     */
    private static File getCacheFile(String cacheKey) {
        // A null array means the directory could not be listed, because it is not a directory or
        // an I/O error occurred; this is reported as a miss.
        File[] files = getCacheFilesByKey(cacheKey);
        if (files == null) {
            LogUtil.d("Failed to get cache file. Please initialize library again.");
            return null;
        }
        if (files.length == 0) {
            // 該当ファイルなし
            return null;
        }
        if (files.length == 1) {
            // 該当ファイルが１つ
            return files[0];
        }
        // 該当ファイルが複数あるのは、不正なキャッシュ（処理異常などで削除できなかったもの）
        // 本来なら１つまでしか残らないので、有効期限が最長のものを残す
        LogUtil.d("Deprecate cache files found.");
        // Several files for one key are sorted latest expiry first, and all but the first are
        // deleted. The survivor is returned even if it has already expired, leaving the validity
        // check to verifyCertFromCache.
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new LongestLimitFileComparator());
        // 0番以外のファイルは削除
        for (int i = 1; i < fileList.size(); i++) {
            LogUtil.d("Delete old cache. " + fileList.get(i).getName());
            fileList.get(i).delete();
        }
        return fileList.get(0);
    }

    /**
     * キャッシュファイルを削除します.
     */
    static void deleteCache() {
        // Removes every .ocsp file in the directory under the lock and leaves other files alone;
        // init must have set the directory.
        synchronized (sLockFileAccess) {
            // 全てのファイルを取得
            File[] files = sCacheDir.listFiles(FILENAME_FILTER_ALL);
            if (files == null) {
                return;
            }
            for (File file : files) {
                LogUtil.d("Delete cache file. " + file.getName());
                file.delete();
            }
        }
    }


    /**
     * キーを指定し、キャッシュファイルを削除します
     * @param cacheKey　キャッシュファイルのキー
     */
    private static void deleteCacheByKey(String cacheKey) {
        // Called only from createCache while the lock is held; a directory that cannot be listed
        // deletes nothing.
        File[] cacheFiles = getCacheFilesByKey(cacheKey);
        if (cacheFiles == null) {
            return;
        }
        for (File file : cacheFiles) {
            LogUtil.d("Delete cache file. " + file.getName());
            file.delete();
        }
    }
    
    /**
     * ファイル数が所定の値を超える場合、一定量を残して削除処理をします
     */
    private static void shrinkCache() {
        // 全てのファイルを取得
        File[] files = sCacheDir.listFiles(FILENAME_FILTER_ALL);
        // Runs only inside createCache's locked section. Example: 101 files exceed the threshold
        // of 100, so the list is sorted newest modification time first and entries 50 to 100 (51
        // files) are deleted, leaving 50. At exactly 100 files nothing is deleted.
        if (files == null) {
            return;
        }
        // キャッシュファイルの数が閾値を超える場合に、指定数を残して削除
        if (files.length > CACHE_CLEANUP_THRESHOLD) {
            LogUtil.d("The number of cache files exceeded a threshold.");
            List<File> fileList = Arrays.asList(files);
            Collections.sort(fileList, new NewerFileComparator());
            for (int i = CACHE_CLEANUP_COUNT; i < fileList.size(); i++) {
                LogUtil.d("Delete cache file. " + fileList.get(i).getName());
                fileList.get(i).delete();
            }
        }
    }

    /**
     * キャッシュキーを指定して、該当するファイルを検索します
     * 
     * @param cacheKey
     *            SHA-256形式のキャッシュキー
     * @return 該当するファイルの配列
     */
    private static File[] getCacheFilesByKey(final String cacheKey) {
        // Selects files by prefix only, whatever their extension, and returns null when the
        // directory cannot be listed.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // 区切り文字まで含めて比較し、シリアル番号の前方一致による誤検出を防ぐ
                return filename.startsWith(cacheKey + CACHE_INFO_DELIMITER);
            }
        };
        return sCacheDir.listFiles(filter);
    }

    /** 本ライブラリ用のファイルフィルタ。拡張子で選択します。 */
    private static final FilenameFilter FILENAME_FILTER_ALL = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            // Matches only the .ocsp suffix, so trimming and deleteCache never touch other files
            // in the directory.
            return filename.endsWith(CACHE_FILE_EXTENSION);
        }
    };

    /**
     * キャッシュファイルの取り出し状態を表すクラス
     *
     */
    private static class CacheInfo {
        /** 証明書の失効状態 */
        private final int status;
        /** 証明書のthisUpdate */
        private final long thisUpdate;
        /** 証明書のnextUpdate */
        private final long nextUpdate;

        public CacheInfo(String cacheFileName) {
            // ファイル名からキャッシュ情報の解析
            // 拡張子は分割対象からワンタッチで除外
            String[] cacheInfo = cacheFileName.split(CACHE_INFO_SPLITTER_REGEX);
            // For hash_1f_0_1000_5000.ocsp the split gives [hash, 1f, 0, 1000, 5000, ocsp], so
            // status is 0, thisUpdate 1000 and nextUpdate 5000. A name in any other layout throws
            // NumberFormatException or ArrayIndexOutOfBoundsException, which this class does not
            // catch.
            status = Integer.parseInt(cacheInfo[CACHE_INFO_POSITION_STATUS]);
            thisUpdate = Long.parseLong(cacheInfo[CACHE_INFO_POSITION_THIS_UPDATE]);
            nextUpdate = Long.parseLong(cacheInfo[CACHE_INFO_POSITION_NEXT_UPDATE]);
        }
        public int getStatus() {
            return status;
        }
        public long getThisUpdate() {
            return thisUpdate;
        }
        public long getNextUpdate() {
            return nextUpdate;
        }
    }

    /** nextUpdateの値で比較するComparatorクラス */
    private static class LongestLimitFileComparator implements Comparator<File>, Serializable {
        @Override
        public int compare(File file1, File file2) {
            if (file1 == null || file2 == null) {
                return 0;
            }
            // signum of the difference yields -1, 0 or 1, ordering the later expiry first. For
            // example, file1 expiring at 5000 against file2 at 9000 returns 1, which places 9000
            // before 5000.
            CacheInfo c1 = new CacheInfo(file1.getName());
            CacheInfo c2 = new CacheInfo(file2.getName());
            // 切り捨てで整数と０を返す
            return (int) Math.signum(c2.getNextUpdate() - c1.getNextUpdate());
        }
    }

    /** 最終更新の時刻で比較する */
    private static class NewerFileComparator implements Comparator<File>, Serializable {
        @Override
        public int compare(File file1, File file2) {
            // A null file compares equal to anything. Otherwise the newest modification time sorts
            // first, so the first CACHE_CLEANUP_COUNT entries are the ones most recently created
            // or hit.
            if (file1 == null || file2 == null) {
                return 0;
            }
            // 切り捨てで整数と０を返す
            return (int) Math.signum(file2.lastModified() - file1.lastModified());
        }
    }
}
//CHECKSTYLE:ON
