package com.ixvano.android.ocsplib;

/**
 * 例外の取り扱いに関して、ツールを提供するクラス
 *
 */
class ExceptionUtil {

    /**
     * 引数のException連鎖に指定されたメッセージが含まれているかを検査
     * @param t スローされた例外
     * @param msg 例外発生したメッセージ
     * @return 例外チェインに発生したメッセージが同じものがあるかを返す true / false
     */
    static boolean containsCause(Throwable t,String msg){
        // t itself is never tested, only its causes, and t must not be null. The self-cause check
        // stops the loop on an exception that names itself as its cause.
        Throwable result = t;
        while(result.getCause() != null && result != result.getCause()) {
            result = result.getCause();
            if(result.toString().contains(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 引数のException連鎖に指定された型が含まれているかを検査
     * @param t スローされた例外
     * @param cls 例外発生した型
     * @return 例外チェインに指定の型で発生したものがあるかを返す true / false
     */
    static boolean containsCause(Throwable t,Class<?> cls) {
        // The match is on the exact class, so subclasses of cls do not count.
        Throwable result = t;
        while(result.getCause() != null && result != result.getCause()) {
            result = result.getCause();
            if(result.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

}
