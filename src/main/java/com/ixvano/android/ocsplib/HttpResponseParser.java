/*
 * Parses a raw HTTP/1.x response read byte by byte from a stream: the status line first, then the
 * header lines into a map keyed by lowercase name, then a body sized by Content-Length or decoded
 * from chunked transfer encoding. The constructor runs the whole parse, so the stream is consumed
 * once and the getters only return stored results. An IOException or a malformed number stops
 * parsing and sets the code to -1, and any headers stored before that remain. getRedirectURL
 * exposes the Location header for following redirects.
 */
package com.ixvano.android.ocsplib;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//CHECKSTYLE:OFF

/**
 * HttpResponseを受け取り、パースするクラスです。 通常のパース機能のほか、リダイレクト先URLの取得も管轄します。
 *
 */
class HttpResponseParser {
    /**
     * readHeader lowercases header names, so these keys must stay lowercase.
     */
    private static final String H_LOCATION = "location";
    private static final String H_CONTENT_LENGTH = "content-length";
    private static final String H_TRANSFER_ENC = "transfer-encoding";
    /** Content,Header読み込み時のbuffer Size byte単位 - 2の累乗にする */
    private static final int RESPONSE_BUFFER_SIZE = 4096;

    // ヘッダー行を「名前:値」に分割する
    private static final Pattern HEADER_PARSE_PATTERN = Pattern.compile("^([\\x20-\\x7E]*?):[\t ]*(.*)",
            Pattern.DOTALL);

    /**
     * Matches e.g. 'HTTP/1.1 200 OK' as version 'HTTP/1.1', code '200' and reason 'OK'. A space
     * must follow the three digits, so a bare 'HTTP/1.1 200' does not match and yields -1.
     */
    private static final Pattern RESPONSE_PARSE_PATTERN = Pattern
            .compile("^([\\x20-\\x7E]*?) (\\d{3}) (.*)",
                    Pattern.DOTALL);

    /**
     * Takes the leading hex digits as the size and ignores the rest, e.g. '1a;ext=1' gives 26. The
     * pattern matches any line, so a line with no leading hex digits yields an empty size, which
     * Integer.parseInt rejects.
     */
    private static final Pattern CHUNK_PARSE_PATTERN = Pattern.compile("^([0-9a-fA-F]*)(.*)",
            Pattern.DOTALL);

    private final DataInputStream mInputStream;

    /**
     * The raw status line, kept so that a failed parse can log it.
     */
    private String mResponseCodeStr = null;
    /**
     * -1 and the empty body remain when the status line does not match or parsing stops on an
     * IOException or an unreadable length.
     */
    private int mResponseCode = -1;
    /**
     * Never null, because it is replaced only by a completed body read; a zero or negative
     * Content-Length, or a response with neither a length nor chunked encoding, leaves it empty.
     */
    private byte[] mContentBytes = new byte[0];
    /** 取得したHTTPヘッダーはここに保持する */
    private final LinkedHashMap<String, String> mHeaderMap = new LinkedHashMap<String, String>();

    /**
     * コンストラクタ インスタンスを作成したときにパースを実行し、結果を保持します
     *
     * @param in
     *            HTTPのレスポンス入力ストリーム
     */
    HttpResponseParser(@NonNull DataInputStream in) {
        // Parsing runs here, so construction blocks until the body is read or the stream ends.
        mInputStream = in;
        parse();
    }

    /**
     * @return HTTPのコンテントボディを返します
     */
    byte[] getContentBytes() {
        return mContentBytes;
    }

    /**
     * @return レスポンスコードのstringを返します
     */
    String getResponseCodeString() {
        return mResponseCodeStr;
    }

    /**
     * @return レスポンスコードを返します
     */
    int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return リダイレクト先がある場合、そのURLを返します
     */
    String getRedirectURL() {
        // Returns null when the response has no Location header.
        return mHeaderMap.get(H_LOCATION);
    }

    /**
     * HTTPレスポンスのパースを行います。実行されたのち、以下のメンバ変数としてオブジェクト内に保持されます。
     * mResponseCode : HTTP Response Code, mHeaderMap : HTTP Content-Header
     * mContentBytes : HTTP Content Body
     */
    private void parse() {
        try {
            mResponseCodeStr = readAsciiUntilCrlf();
            // 1行目のレスポンス行を処理
            mResponseCode = readStatusCodeLine(mResponseCodeStr);
            mHeaderMap.putAll(readHeader());
            // 入力ストリームからbyte[]を受け取ります
            final String contentLengthStr = mHeaderMap.get(H_CONTENT_LENGTH);
            // Content-Length takes precedence, and 'chunked' is checked case-insensitively only
            // when the length is missing or empty. Example: 'Content-Length: 42' reads 42 bytes,
            // while ' abc' throws NumberFormatException and sets the code to -1.
            if (contentLengthStr == null || "".equals(contentLengthStr)) {
                final String enc = mHeaderMap.get(H_TRANSFER_ENC);
                if (enc != null && "chunked".equals(enc.toLowerCase())) {
                    // Chunkedに対応
                    mContentBytes = readChunkedContent();
                }
            } else {
                final int size = Integer.parseInt(contentLengthStr.trim());
                if (size > 0) {
                    mContentBytes = readContentBody(size);
                }
            }
        } catch (final IOException | NumberFormatException e) {
            LogUtil.d("HTTP response:" + mResponseCodeStr);
            LogUtil.d("HTTP parse fail:" + e);
            mResponseCode = -1;
        }

    }

    /**
     * Returns the number of bytes actually read, which may be less than len, or -1 at end of
     * stream.
     */
    private int read(byte[] b, int offset, int len) throws IOException {
            return mInputStream.read(b, offset, len);
    }


    /**
     * Only CR followed by LF ends a line, and both are dropped; a lone LF stays in the text. Each
     * byte becomes one char in U+0000 to U+00FF. At end of stream the text read so far is
     * returned, possibly empty, which callers treat as a blank line.
     */
    private String readAsciiUntilCrlf() throws IOException {
        final StringBuilder builder = new StringBuilder();
        for (;;) {
                final int c = mInputStream.read();
                if (c == '\n'
                        && builder.length() > 0
                        && builder.charAt(builder.length() - 1) == '\r') {
                    //加える必要の無い\r部分を削除する
                    builder.deleteCharAt(builder.length() - 1);
                    break;
                } else if ( c == -1 ) {
                    // 永遠に読み出すのを避けるために切る
                    break;
                }
                builder.append((char) c);
        }
        return builder.toString();
    }

    private int readStatusCodeLine(final String statusStr) throws NumberFormatException {
        if (statusStr == null) {
            return -1;
        }
        Matcher m = RESPONSE_PARSE_PATTERN.matcher(statusStr);
        if (m.find()) {
            // The version must start with HTTP/1. in any letter case; any other protocol gives -1.
            if (!m.group(1).toUpperCase().startsWith("HTTP/1.")) {
                return -1;
            }
            return Integer.valueOf(m.group(2));
        }
        return -1;
    }

    private byte[] readContentBody(int contentLength) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[RESPONSE_BUFFER_SIZE];

        // Each read asks for at most 4096 bytes and never more than the declared length, e.g.
        // 10000 bytes arrive in reads of at most 4096, 4096 and 1808. If the stream ends early,
        // the shorter body is returned without an error.
        for (;;) {
            int size = read(b, 0, Math.min(b.length, contentLength - bo.size()));
            if (size < 0) {
                break;
            }
            bo.write(b, 0, size);
            if (contentLength == bo.size()) {
                break;
            }

        }
        return bo.toByteArray();
    }



    private byte[] readChunkedContent() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[RESPONSE_BUFFER_SIZE];

        // Each chunk line gives a hex size, then exactly that many bytes are read and the line
        // ending after them is consumed, and an early end of stream throws EOFException. Reading
        // stops at a zero-size chunk or a blank line, and trailer lines after the last chunk are
        // left unread.
        String s = readAsciiUntilCrlf();
        while (!("".equals(s))) {
            Matcher m = CHUNK_PARSE_PATTERN.matcher(s);
            if (m.find()) {
                String reading = m.group(1);
                int size = Integer.parseInt(reading, 16);
                if (size <= 0) {
                    break;
                }
                int read = 0;
                while (read < size) {
                    // バッファサイズを超えないように読み込む
                    int readSize = read(b, 0, Math.min(b.length, size - read));
                    if (readSize < 0) {
                        throw new EOFException("Unexpected end of chunked content");
                    }
                    read += readSize;
                    LogUtil.d("chunk size =" + size + "[" + reading + "]");
                    LogUtil.d("read size =" + read);
                    bo.write(b, 0, readSize);
                }
                // チャンク末尾のCR/LFを読み飛ばす
                readAsciiUntilCrlf();
            }
            s = readAsciiUntilCrlf();
        }
        return bo.toByteArray();
    }



    /**
     * Reads lines up to the blank line that ends the header block and skips lines with no colon. A
     * repeated name keeps only its last value, and only spaces and tabs right after the colon are
     * stripped from the value.
     */
    private Map<String, String> readHeader() throws IOException {
        final LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
        for (;;) {
                String s = readAsciiUntilCrlf();
                if (s.length() == 0) {
                    break;
                }
                Matcher m = HEADER_PARSE_PATTERN.matcher(s);
                if (m.find()) {
                    ret.put(m.group(1).toLowerCase(), m.group(2));
                }
        }
        return ret;
    }
}
//CHECKSTYLE:ON
