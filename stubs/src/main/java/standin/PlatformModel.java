// Stand-in for the host's platform services: channels and mounts kept in a plain model that the host fills and refills.
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.jcr.Session;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.platform.api.ChannelService;
import org.hippoecm.hst.platform.api.MountService;
import org.hippoecm.hst.platform.api.PlatformServices;
import org.talvovia.cms7.services.hst.Channel;

public class PlatformModel implements PlatformServices, ChannelService, MountService {

    private final Map<String, List<Mount>> mountsByHostGroup = new LinkedHashMap<>();

    public synchronized void addMount(final String hostGroup, final Mount mount) {
        mountsByHostGroup.computeIfAbsent(hostGroup, group -> new CopyOnWriteArrayList<>()).add(mount);
    }

    public synchronized void setMounts(final String hostGroup, final List<Mount> mounts) {
        mountsByHostGroup.put(hostGroup, new CopyOnWriteArrayList<>(mounts));
    }

    public synchronized List<Mount> getMounts(final String hostGroup) {
        return List.copyOf(mountsByHostGroup.getOrDefault(hostGroup, List.of()));
    }

    @Override
    public ChannelService getChannelService() {
        return this;
    }

    @Override
    public MountService getMountService() {
        return this;
    }

    @Override
    public List<Channel> getLiveChannels(final Session session, final String hostGroup) {
        // The session is ignored, so every live channel of the host group is returned; the
        // platform's service keeps only the channels that this session may read.
        return getMounts(hostGroup).stream()
                .filter(mount -> "live".equals(mount.getType()) && mount.getChannel() != null)
                .map(Mount::getChannel)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Mount> getPreviewMounts(final String hostGroup) {
        final Map<String, Mount> previewMounts = new LinkedHashMap<>();
        getMounts(hostGroup).stream()
                .filter(mount -> "preview".equals(mount.getType()))
                .forEach(mount -> previewMounts.put(mount.getIdentifier(), mount));
        return previewMounts;
    }
}
