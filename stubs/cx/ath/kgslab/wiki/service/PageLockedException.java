package cx.ath.kgslab.wiki.service;

/**
 * Wiki Web アプリケーションのスタンドイン: パスワードで保護されたページへの追加を拒む例外。
 */
public class PageLockedException extends Exception {
}
