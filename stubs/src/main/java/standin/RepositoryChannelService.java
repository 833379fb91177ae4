// Stand-in for the platform's channel service with branches: the channels of the hst: configuration in the repository.
// Each configuration below /hst:hst/hst:configurations is a live channel, "<name>-preview" its preview; a branch of a
// channel is a configuration with hst:branchid and hst:branchof. A mount below /hst:hst/hst:hosts serves the channel
// named by its hst:configuration, and branches share their master's mount.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import com.talvovia.cms7.services.hst.BranchResult;
import com.talvovia.cms7.services.hst.EnterpriseChannelService;
import com.talvovia.cms7.services.hst.MergeResult;

import org.hippoecm.hst.core.jcr.RuntimeRepositoryException;
import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.hst.Channel;

public class RepositoryChannelService implements EnterpriseChannelService {

    public static final String HOSTS = "/hst:hst/hst:hosts";
    public static final String CONFIGURATIONS = "/hst:hst/hst:configurations";
    static final String PREVIEW = "-preview";

    private final InMemoryRepository repository;

    public RepositoryChannelService(final InMemoryRepository repository) {
        this.repository = repository;
    }

    @Override
    @Deprecated
    public Map<String, Channel> getChannels(final String hostGroup) {
        return getChannelsByHostGroup(hostGroup);
    }

    /**
     * The channels served by the host group, or by the host of that name.
     */
    @Override
    public Map<String, Channel> getChannelsByHostGroup(final String hostGroup) {
        try {
            final Session session = repository.loginAdmin();
            try {
                return readChannels(session, hostGroup);
            } finally {
                session.logout();
            }
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    static Map<String, Channel> readChannels(final Session session, final String hostGroup) throws RepositoryException {
        final Map<String, Channel> channels = new LinkedHashMap<>();
        if (!session.nodeExists(HOSTS) || !session.nodeExists(CONFIGURATIONS)) {
            return channels;
        }
        final Map<String, Node> mountsByConfiguration = new LinkedHashMap<>();
        final Map<String, String> hostnames = new LinkedHashMap<>();
        for (Node group : new NodeIterable(session.getNode(HOSTS).getNodes())) {
            for (Node host : new NodeIterable(group.getNodes())) {
                if (!group.getName().equals(hostGroup) && !host.getName().equals(hostGroup)) {
                    continue;
                }
                for (Node mount : new NodeIterable(host.getNodes())) {
                    final String configuration = JcrUtils.getStringProperty(mount, "hst:configuration", null);
                    if (configuration != null) {
                        mountsByConfiguration.put(configuration, mount);
                        hostnames.put(configuration, host.getName());
                    }
                }
            }
        }
        for (Node configuration : new NodeIterable(session.getNode(CONFIGURATIONS).getNodes())) {
            final String name = configuration.getName();
            final boolean preview = name.endsWith(PREVIEW);
            final String liveName = preview ? name.substring(0, name.length() - PREVIEW.length()) : name;
            final Node live = JcrUtils.getNodeIfExists(session.getNode(CONFIGURATIONS), liveName);
            if (live == null) {
                continue;
            }
            final String master = JcrUtils.getStringProperty(live, "hst:branchof", liveName);
            final Node mount = mountsByConfiguration.get(master);
            if (mount == null) {
                continue;
            }
            final Channel channel = new Channel();
            channel.setId(name);
            channel.setPreview(preview);
            channel.setHstConfigPath(configuration.getPath());
            channel.setBranchId(JcrUtils.getStringProperty(live, "hst:branchid", null));
            channel.setBranchOf(channel.getBranchId() == null ? null : master);
            channel.setMountId(mount.getIdentifier());
            channel.setHostname(hostnames.get(master));
            final Node channelNode = JcrUtils.getNodeIfExists(configuration, "hst:workspace/hst:channel");
            if (channelNode != null) {
                channel.setChannelPath(channelNode.getPath());
                channel.setName(JcrUtils.getStringProperty(channelNode, "hst:name", name));
                channel.setLocale(JcrUtils.getStringProperty(channelNode, "hst:locale", null));
            }
            if (preview) {
                channel.setChangedBySet(lockOwners(configuration));
            }
            channels.put(name, channel);
        }
        return channels;
    }

    /**
     * The users holding locks in the configuration: their changes are not published yet.
     */
    static Set<String> lockOwners(final Node configuration) throws RepositoryException {
        final Set<String> owners = new LinkedHashSet<>();
        final String owner = JcrUtils.getStringProperty(configuration, "hst:lockedby", null);
        if (owner != null && !"hippo-relevance".equals(owner)) {
            owners.add(owner);
        }
        for (Node child : new NodeIterable(configuration.getNodes())) {
            owners.addAll(lockOwners(child));
        }
        return owners;
    }

    /**
     * Copies the channel's configuration and its preview to "<name>-<branch>", marked as branch of
     * the channel, with hst:upstream holding the master workspace as it was when branched.
     */
    @Override
    public BranchResult branch(final Channel master, final String branchName, final Session session) {
        try {
            final String masterName = configurationName(master);
            final String branch = masterName + "-" + branchName;
            final Node configurations = session.getNode(CONFIGURATIONS);
            if (configurations.hasNode(branch)) {
                return new BranchResult(false, "Channel " + master.getName() + " already has branch " + branchName);
            }
            for (String suffix : new String[]{"", PREVIEW}) {
                if (configurations.hasNode(masterName + suffix)) {
                    session.getWorkspace().copy(CONFIGURATIONS + "/" + masterName + suffix, CONFIGURATIONS + "/" + branch + suffix);
                }
            }
            session.refresh(true);
            final Node live = configurations.getNode(branch);
            live.addMixin("hst:branch");
            live.setProperty("hst:branchid", branchName);
            live.setProperty("hst:branchof", masterName);
            session.getWorkspace().copy(live.getPath() + "/hst:workspace", live.getPath() + "/hst:upstream");
            session.refresh(true);
            for (Node configuration : branchConfigurations(session, branchName)) {
                unlock(configuration);
                dropTreeHash(JcrUtils.getNodeIfExists(configuration, "hst:workspace"));
            }
            session.save();
            dropTreeHash(session.getNode(live.getPath() + "/hst:upstream"));
            session.save();
            return new BranchResult(true, "Branched channel " + master.getName() + " for " + branchName);
        } catch (RepositoryException e) {
            return new BranchResult(false, e.getMessage());
        }
    }

    @Override
    public BranchResult delete(final Channel branch, final Session session) {
        try {
            final String name = configurationName(branch);
            for (String suffix : new String[]{"", PREVIEW}) {
                final Node configuration = JcrUtils.getNodeIfExists(CONFIGURATIONS + "/" + name + suffix, session);
                if (configuration != null) {
                    configuration.remove();
                }
            }
            session.save();
            return new BranchResult(true, "Deleted branch " + branch.getBranchId() + " of channel " + branch.getName());
        } catch (RepositoryException e) {
            return new BranchResult(false, e.getMessage());
        }
    }

    /**
     * Brings the branch's changes into its master, live and preview, part by part of the workspace:
     * a part changed in the branch only is taken over; a part changed on both sides is a conflict,
     * unless the request resolves it by overwriting. With an unresolved conflict nothing changes.
     */
    @Override
    public MergeResult reintegrate(final Channel branch, final List<MergeResult.Conflict> conflicts, final Session session) {
        return merge(branch, conflicts, session, true);
    }

    /**
     * Brings the master's changes into the branch the same way, and makes the master's workspace the
     * branch's new upstream.
     */
    @Override
    public MergeResult update(final Channel branch, final List<MergeResult.Conflict> conflicts, final Session session) {
        return merge(branch, conflicts, session, false);
    }

    private MergeResult merge(final Channel branch, final List<MergeResult.Conflict> conflicts, final Session session, final boolean intoMaster) {
        final MergeResult result = new MergeResult();
        result.setMountId(branch.getMountId());
        result.setLocale(branch.getLocale());
        result.setName(branch.getName());
        try {
            final Node branchConfiguration = session.getNode(CONFIGURATIONS + "/" + configurationName(branch));
            final Node masterConfiguration = session.getNode(CONFIGURATIONS + "/" + branchConfiguration.getProperty("hst:branchof").getString());
            final Node branchWorkspace = branchConfiguration.getNode("hst:workspace");
            final Node masterWorkspace = masterConfiguration.getNode("hst:workspace");
            final Node upstream = branchConfiguration.getNode("hst:upstream");
            final Node source = intoMaster ? branchWorkspace : masterWorkspace;
            final Node target = intoMaster ? masterWorkspace : branchWorkspace;
            final List<String> take = new ArrayList<>();
            for (String part : partNames(branchWorkspace, masterWorkspace, upstream)) {
                final boolean sourceChanged = !sameTree(JcrUtils.getNodeIfExists(source, part), JcrUtils.getNodeIfExists(upstream, part));
                final boolean targetChanged = !sameTree(JcrUtils.getNodeIfExists(target, part), JcrUtils.getNodeIfExists(upstream, part));
                if (!sourceChanged) {
                    continue;
                }
                final boolean overwrite = conflicts != null && conflicts.stream()
                        .anyMatch(c -> part.equals(c.getRelativePath()) && c.isOverwrite());
                if (targetChanged && !sameTree(JcrUtils.getNodeIfExists(source, part), JcrUtils.getNodeIfExists(target, part)) && !overwrite) {
                    result.addConflict(new MergeResult.Conflict(part, MergeResult.Target.BOTH, true));
                } else {
                    take.add(part);
                    result.addMerge(new MergeResult.MergeItem(part, MergeResult.MergeType.PROPERTIES_CHANGE, MergeResult.Target.BOTH, overwrite));
                }
            }
            if (!result.getConflicts().isEmpty()) {
                result.setSuccess(false);
                result.setMessage("Conflicting changes in " + result.getConflicts().size() + " part(s) of the channel");
                return result;
            }
            final List<Node> targets = new ArrayList<>();
            targets.add(target);
            final String previewPath = (intoMaster ? masterConfiguration : branchConfiguration).getPath() + PREVIEW + "/hst:workspace";
            if (session.nodeExists(previewPath)) {
                targets.add(session.getNode(previewPath));
            }
            for (String part : take) {
                for (Node workspace : targets) {
                    replace(session, JcrUtils.getNodeIfExists(source, part), workspace, part);
                }
            }
            for (Node workspace : targets) {
                dropTreeHash(workspace);
            }
            if (!intoMaster) {
                replaceAll(session, masterWorkspace, branchConfiguration, "hst:upstream");
                dropTreeHash(branchConfiguration.getNode("hst:upstream"));
            }
            session.save();
            result.setSuccess(true);
            return result;
        } catch (RepositoryException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }

    /**
     * Drops the stored tree hash of a changed workspace, so that it is computed afresh when next read.
     */
    static void dropTreeHash(final Node workspace) throws RepositoryException {
        if (workspace != null && workspace.hasProperty("dxphst:treehash")) {
            workspace.getProperty("dxphst:treehash").remove();
        }
    }

    private static List<String> partNames(final Node... workspaces) throws RepositoryException {
        final List<String> names = new ArrayList<>();
        for (Node workspace : workspaces) {
            for (Node part : new NodeIterable(workspace.getNodes())) {
                if (!names.contains(part.getName())) {
                    names.add(part.getName());
                }
            }
        }
        return names;
    }

    /**
     * Makes target/part a copy of source, or removes it when source is null.
     */
    private static void replace(final Session session, final Node source, final Node target, final String part) throws RepositoryException {
        final Node existing = JcrUtils.getNodeIfExists(target, part);
        if (existing != null) {
            existing.remove();
        }
        session.save();
        if (source != null) {
            session.getWorkspace().copy(source.getPath(), target.getPath() + "/" + part);
            session.refresh(true);
        }
    }

    private static void replaceAll(final Session session, final Node source, final Node parent, final String name) throws RepositoryException {
        replace(session, source, parent, name);
    }

    /**
     * Whether two trees have the same names and properties; lock and hash bookkeeping does not count.
     */
    static boolean sameTree(final Node a, final Node b) throws RepositoryException {
        if (a == null || b == null) {
            return a == b;
        }
        final Map<String, String> propertiesA = properties(a);
        if (!propertiesA.equals(properties(b))) {
            return false;
        }
        final List<Node> childrenA = new ArrayList<>();
        new NodeIterable(a.getNodes()).forEach(childrenA::add);
        final List<Node> childrenB = new ArrayList<>();
        new NodeIterable(b.getNodes()).forEach(childrenB::add);
        if (childrenA.size() != childrenB.size()) {
            return false;
        }
        for (int i = 0; i < childrenA.size(); i++) {
            if (!childrenA.get(i).getName().equals(childrenB.get(i).getName()) || !sameTree(childrenA.get(i), childrenB.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> properties(final Node node) throws RepositoryException {
        final Map<String, String> properties = new LinkedHashMap<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext(); ) {
            final Property property = it.nextProperty();
            final String name = property.getName();
            if (name.startsWith("hst:locked") || name.equals("jcr:uuid") || name.equals("jcr:mixinTypes") || name.equals("dxphst:treehash")) {
                continue;
            }
            properties.put(name, property.isMultiple() ? Arrays.toString(Arrays.stream(property.getValues()).map(RepositoryChannelService::string).toArray())
                    : string(property.getValue()));
        }
        return new java.util.TreeMap<>(properties);
    }

    private static String string(final Value value) {
        try {
            return value.getString();
        } catch (RepositoryException e) {
            return "";
        }
    }

    /**
     * Locks the project's branches, live and preview, against editing: the project is in review.
     */
    @Override
    public boolean lockChannels(final String targetBranch, final Session session) {
        try {
            for (Node configuration : branchConfigurations(session, targetBranch)) {
                configuration.setProperty("hst:locked", true);
            }
            session.save();
            return true;
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * Locks the channels' configurations while they are branched.
     * @throws IllegalArgumentException when one is locked already
     */
    @Override
    public void lockChannels(final Set<Channel> channels, final Session session) {
        try {
            for (Channel channel : channels) {
                final Node configuration = session.getNode(channel.getHstConfigPath());
                if (JcrUtils.getBooleanProperty(configuration, "hst:locked", false)) {
                    throw new IllegalArgumentException("Channel " + channel.getName() + " is locked");
                }
            }
            for (Channel channel : channels) {
                session.getNode(channel.getHstConfigPath()).setProperty("hst:locked", true);
            }
            session.save();
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    @Override
    public boolean unlockChannels(final String targetBranch, final Session session) {
        try {
            for (Node configuration : branchConfigurations(session, targetBranch)) {
                unlock(configuration);
            }
            session.save();
            return true;
        } catch (RepositoryException e) {
            return false;
        }
    }

    @Override
    public void unlockChannels(final Set<Channel> channels, final Session session) {
        try {
            for (Channel channel : channels) {
                unlock(session.getNode(channel.getHstConfigPath()));
            }
            session.save();
        } catch (RepositoryException e) {
            throw new RuntimeRepositoryException(e);
        }
    }

    private static void unlock(final Node configuration) throws RepositoryException {
        if (configuration.hasProperty("hst:locked")) {
            configuration.getProperty("hst:locked").remove();
        }
    }

    @Override
    public boolean deleteChannels(final String targetBranch, final Session session) {
        try {
            for (Node configuration : branchConfigurations(session, targetBranch)) {
                configuration.remove();
            }
            session.save();
            return true;
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * The configurations of the branch, live and preview.
     */
    private static List<Node> branchConfigurations(final Session session, final String branchId) throws RepositoryException {
        final List<Node> configurations = new ArrayList<>();
        if (!session.nodeExists(CONFIGURATIONS)) {
            return configurations;
        }
        for (Node configuration : new NodeIterable(session.getNode(CONFIGURATIONS).getNodes())) {
            if (branchId.equals(JcrUtils.getStringProperty(configuration, "hst:branchid", null))) {
                configurations.add(configuration);
                final Node preview = JcrUtils.getNodeIfExists(configuration.getParent(), configuration.getName() + PREVIEW);
                if (preview != null) {
                    configurations.add(preview);
                }
            }
        }
        return configurations;
    }

    private static String configurationName(final Channel channel) {
        final String path = channel.getHstConfigPath();
        final String name = path.substring(path.lastIndexOf('/') + 1);
        return name.endsWith(PREVIEW) ? name.substring(0, name.length() - PREVIEW.length()) : name;
    }
}
