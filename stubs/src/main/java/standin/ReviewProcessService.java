// Stand-in for the platform's process engine (ExternalProcessService) running the project review process: reviewers
// approve, reject or reset items; when every item has its required accepts the review is finalized, a cancel ends it.
// Each step calls back the product's life cycle with the transition the process was started with.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.bpm.ExternalProcessVariable;
import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

import org.talvovia.cms7.services.HippoServiceRegistry;

public class ReviewProcessService implements ExternalProcessService {

    private static final class Review {
        final String businessKey;
        final Map<String, String> transitions;
        final Set<String> itemIds = new LinkedHashSet<>();
        final Map<String, Collection<String>> approvals = new LinkedHashMap<>();
        final Map<String, Collection<String>> rejections = new LinkedHashMap<>();
        final int requiredAccepts;
        final String requester;
        String canceller;
        boolean completed;
        boolean cancelled;
        boolean approved;

        Review(final String businessKey, final Map<String, Object> variables) {
            this.businessKey = businessKey;
            this.transitions = castMap(variables.get("transitionMap"));
            this.requiredAccepts = variables.get("requiredAccepts") == null ? 1 : ((Number) variables.get("requiredAccepts")).intValue();
            this.requester = (String) variables.get("userId");
            itemIds.addAll(strings(variables.get("itemIds")));
        }
    }

    private final Map<String, Review> reviews = new ConcurrentHashMap<>();

    @Override
    public String startProcess(final String processDefinitionKey, final String businessKey, final Map<String, Object> variables) {
        if (!"dx-projects".equals(processDefinitionKey)) {
            throw new ExternalProcessException("Unknown process " + processDefinitionKey);
        }
        final String processInstanceId = UUID.randomUUID().toString();
        final Review review = new Review(businessKey, variables);
        reviews.put(processInstanceId, review);
        signal(processInstanceId, review, "START_REVIEW");
        return processInstanceId;
    }

    @Override
    public void messageEventReceived(final String messageName, final String processInstanceId, final Map<String, Object> variables) {
        final Review review = reviews.get(processInstanceId);
        if (review == null || review.completed) {
            throw new ExternalProcessException("No running review " + processInstanceId);
        }
        final String userId = (String) variables.get("userId");
        if ("Message_WpmRequestCancelled".equals(messageName)) {
            synchronized (review) {
                review.cancelled = true;
                review.completed = true;
                review.canceller = userId;
            }
            signal(processInstanceId, review, "CANCEL_REVIEW");
            return;
        }
        if (!"Message_WpmReviewResponse".equals(messageName)) {
            throw new ExternalProcessException("Unknown message " + messageName);
        }
        final boolean finished;
        synchronized (review) {
            for (String itemId : strings(variables.get("itemIds"))) {
                final Collection<String> approvedBy = review.approvals.computeIfAbsent(itemId, id -> new LinkedHashSet<>());
                final Collection<String> rejectedBy = review.rejections.computeIfAbsent(itemId, id -> new LinkedHashSet<>());
                switch (String.valueOf(variables.get("reviewResult"))) {
                    case "APPROVE_ITEMS":
                        approvedBy.add(userId);
                        rejectedBy.remove(userId);
                        break;
                    case "REJECT_ITEMS":
                        rejectedBy.add(userId);
                        approvedBy.remove(userId);
                        break;
                    case "RESET_ITEMS":
                        approvedBy.clear();
                        rejectedBy.clear();
                        break;
                    case "REMOVE_ITEMS":
                        review.itemIds.remove(itemId);
                        review.approvals.remove(itemId);
                        review.rejections.remove(itemId);
                        break;
                    default:
                        throw new ExternalProcessException("Unknown review result " + variables.get("reviewResult"));
                }
            }
            finished = !review.itemIds.isEmpty() && review.itemIds.stream().allMatch(item ->
                    review.approvals.getOrDefault(item, List.of()).size() >= review.requiredAccepts
                            && review.rejections.getOrDefault(item, List.of()).isEmpty());
            if (finished) {
                review.approved = true;
                review.completed = true;
            }
        }
        if (finished) {
            signal(processInstanceId, review, "FINALIZE_REVIEW");
        }
    }

    @Override
    public Stream<ExternalProcessVariable> getVariables(final Set<String> processInstanceIds) {
        final List<ExternalProcessVariable> variables = new ArrayList<>();
        for (String id : processInstanceIds) {
            final Review review = id == null ? null : reviews.get(id);
            if (review == null) {
                continue;
            }
            synchronized (review) {
                final Map<String, Object> state = new LinkedHashMap<>();
                state.put("requiredAccepts", review.requiredAccepts);
                state.put("accepts", review.approvals.values().stream().mapToInt(Collection::size).sum());
                state.put("reviewCompleted", review.completed);
                state.put("requestCancelled", review.cancelled);
                state.put("requestRejected", review.rejections.values().stream().anyMatch(users -> !users.isEmpty()));
                state.put("requestApproved", review.approved);
                state.put("requesterUserId", review.requester);
                state.put("cancellerUserId", review.canceller);
                state.put("itemApprovalMap", copy(review.approvals));
                state.put("itemRejectionMap", copy(review.rejections));
                state.forEach((name, value) -> variables.add(variable(id, name, value)));
            }
        }
        return variables.stream();
    }

    private static void signal(final String processInstanceId, final Review review, final String transition) {
        final WpmLifeCycleService lifeCycle = HippoServiceRegistry.getService(WpmLifeCycleService.class);
        try {
            lifeCycle.transition(processInstanceId, review.transitions.get(transition), review.businessKey);
        } catch (WpmIllegalStateException e) {
            throw new ExternalProcessException(e.getMessage(), e);
        }
    }

    private static Map<String, Collection<String>> copy(final Map<String, Collection<String>> map) {
        final Map<String, Collection<String>> copy = new LinkedHashMap<>();
        map.forEach((key, users) -> copy.put(key, new ArrayList<>(users)));
        return copy;
    }

    private static ExternalProcessVariable variable(final String id, final String name, final Object value) {
        return new ExternalProcessVariable() {
            public String getProcessInstanceId() { return id; }
            public String getName() { return name; }
            public Object getValue() { return value; }
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castMap(final Object value) {
        return value == null ? Map.of() : (Map<String, String>) value;
    }

    private static Collection<String> strings(final Object value) {
        final List<String> strings = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(item -> strings.add(String.valueOf(item)));
        }
        return strings;
    }
}
