// Stand-in for the host's repository scheduler: a job is stored at the node its info creates, with its fire time in
// hipposched:nextFireTime, and runs once at that time with a system session, unless its node was deleted before.
package standin;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvovia.repository.scheduling.RepositoryJob;
import org.talvovia.repository.scheduling.RepositoryJobExecutionContext;
import org.talvovia.repository.scheduling.RepositoryJobInfo;
import org.talvovia.repository.scheduling.RepositoryJobTrigger;
import org.talvovia.repository.scheduling.RepositoryScheduler;

public class RepositorySchedulerImpl implements RepositoryScheduler {

    private static final Logger log = LoggerFactory.getLogger(RepositorySchedulerImpl.class);

    private final InMemoryRepository repository;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public RepositorySchedulerImpl(final InMemoryRepository repository) {
        this.repository = repository;
    }

    @Override
    public void scheduleJob(final RepositoryJobInfo jobInfo, final RepositoryJobTrigger trigger) throws RepositoryException {
        final Session session = repository.loginAdmin();
        final String identifier;
        try {
            final Node job = jobInfo.createNode(session);
            job.setProperty("hipposched:jobClassName", jobInfo.getJobClass().getName());
            job.setProperty("hipposched:attributeNames", jobInfo.getAttributes().keySet().toArray(new String[0]));
            job.setProperty("hipposched:attributeValues", jobInfo.getAttributes().values().toArray(new String[0]));
            final Calendar fireTime = Calendar.getInstance();
            fireTime.setTime(trigger.getStartTime());
            job.setProperty("hipposched:nextFireTime", fireTime);
            session.save();
            identifier = job.getIdentifier();
        } finally {
            session.logout();
        }
        final long delay = Math.max(0, trigger.getStartTime().getTime() - System.currentTimeMillis());
        executor.schedule(() -> run(identifier, jobInfo.getJobClass(), jobInfo.getAttributes()), delay, TimeUnit.MILLISECONDS);
    }

    private void run(final String identifier, final Class<? extends RepositoryJob> jobClass, final Map<String, String> attributes) {
        Session session = null;
        try {
            session = repository.loginAdmin();
            final Node job = session.getNodeByIdentifier(identifier);
            job.remove();
            session.save();
            jobClass.getDeclaredConstructor().newInstance().execute(new RepositoryJobExecutionContext(session, attributes));
        } catch (ItemNotFoundException e) {
            log.debug("Job {} was deleted before it ran", identifier);
        } catch (Exception e) {
            log.error("Job {} failed", identifier, e);
        } finally {
            if (session != null) {
                session.logout();
            }
        }
    }

    @Override
    public void deleteJob(final String jobIdentifier) throws RepositoryException {
        final Session session = repository.loginAdmin();
        try {
            session.getNodeByIdentifier(jobIdentifier).remove();
            session.save();
        } catch (ItemNotFoundException e) {
            log.debug("Job {} is gone already", jobIdentifier);
        } finally {
            session.logout();
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
