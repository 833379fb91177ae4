// Stand-in for the host's repository sessions: a Jackrabbit session whose workspace also hands out workflows.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.jcr.Session;
import javax.jcr.Workspace;

import org.hippoecm.repository.api.HippoWorkspace;

public final class HippoSessions {

    private HippoSessions() {
    }

    public static Session wrap(final Session session) {
        final Workspace workspace = (Workspace) Proxy.newProxyInstance(HippoSessions.class.getClassLoader(),
                new Class<?>[]{HippoWorkspace.class}, delegate(session.getWorkspace(), session));
        return (Session) Proxy.newProxyInstance(HippoSessions.class.getClassLoader(), new Class<?>[]{Session.class},
                (proxy, method, args) -> "getWorkspace".equals(method.getName()) ? workspace : invoke(session, method, args));
    }

    private static InvocationHandler delegate(final Workspace workspace, final Session session) {
        return (proxy, method, args) -> "getWorkflowManager".equals(method.getName())
                ? new RepositoryWorkflowManager(session) : invoke(workspace, method, args);
    }

    private static Object invoke(final Object target, final Method method, final Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
