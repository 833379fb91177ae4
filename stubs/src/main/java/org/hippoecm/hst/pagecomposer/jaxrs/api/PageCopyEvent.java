// Stand-in for the host's event posted when a page is copied; a listener may set an exception to fail the copy.
package org.hippoecm.hst.pagecomposer.jaxrs.api;

public class PageCopyEvent {

    private final PageCopyContext pageCopyContext;
    private RuntimeException exception;

    public PageCopyEvent(final PageCopyContext pageCopyContext) {
        this.pageCopyContext = pageCopyContext;
    }

    public PageCopyContext getPageCopyContext() {
        return pageCopyContext;
    }

    public RuntimeException getException() {
        return exception;
    }

    public void setException(final RuntimeException exception) {
        this.exception = exception;
    }
}
