/*
 * Stand-in for the LuckPerms plug-in: the real net.luckperms.api interfaces, answered through
 * java.lang.reflect.Proxy for the calls PelviriaDisguise makes (any other call throws). Groups
 * with prefix, suffix and meta come from luckperms-groups.yml; each online player is a user whose
 * primary group is the first group it holds a group.<name> permission for, else default. A user's
 * meta is its highest-priority transient prefix and suffix over its group's, transient meta over
 * the group's.
 */
package standin;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.ChatMetaNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

/**
 * Answers the LuckPerms API with reflection proxies that work out each value on demand and keep
 * each player's transient nodes in memory, differing from LuckPerms in return values, prefix
 * priority and node equality.
 */
public final class LuckPermsStandin {
	private final Map<String, Map<String, Object>> groups =
			new Yaml().load(LuckPermsStandin.class.getResourceAsStream("luckperms-groups.yml"));
	private final Map<UUID, List<Node>> transientNodes = new ConcurrentHashMap<>();
	final LuckPerms api;

	LuckPermsStandin() {
		GroupManager groupManager = proxy(GroupManager.class, (m, a) -> switch (m) {
			case "getGroup" -> groups.containsKey((String) a[0]) ? group((String) a[0]) : null;
			default -> unsupported(m);
		});
		UserManager userManager = proxy(UserManager.class, (m, a) -> switch (m) {
			case "getUser" -> Bukkit.getPlayer((UUID) a[0]) == null ? null : user(Bukkit.getPlayer((UUID) a[0]));
			default -> unsupported(m);
		});
		ContextManager contextManager = proxy(ContextManager.class, (m, a) -> switch (m) {
			case "getQueryOptions" -> proxy(QueryOptions.class, (m2, a2) -> unsupported(m2));
			default -> unsupported(m);
		});
		NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (m, a) -> switch (m) {
			case "forPrefix" -> builder(PrefixNode.Builder.class, PrefixNode.class);
			case "forSuffix" -> builder(SuffixNode.Builder.class, SuffixNode.class);
			case "forMeta" -> builder(MetaNode.Builder.class, MetaNode.class);
			default -> unsupported(m);
		});
		api = proxy(LuckPerms.class, (m, a) -> switch (m) {
			case "getGroupManager" -> groupManager;
			case "getUserManager" -> userManager;
			case "getContextManager" -> contextManager;
			case "getNodeBuilderRegistry" -> builders;
			default -> unsupported(m);
		});
	}

	/** Registers the API with LuckPermsProvider (null: unregisters), as the LuckPerms plug-in does. */
	static LuckPerms provide(LuckPerms api) {
		try {
			Method method = api == null ? LuckPermsProvider.class.getDeclaredMethod("unregister")
					: LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
			method.setAccessible(true);
			method.invoke(null, api == null ? new Object[0] : new Object[] { api });
			return api;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Group group(String name) {
		Map<String, Object> data = groups.get(name);
		@SuppressWarnings("unchecked")
		Map<String, Object> meta = (Map<String, Object>) data.getOrDefault("meta", Map.of());
		Map<String, List<String>> metaLists = new LinkedHashMap<>();
		meta.forEach((key, value) -> metaLists.put(key, List.of(String.valueOf(value))));
		CachedMetaData metaData = metaData((String) data.get("prefix"), (String) data.get("suffix"), metaLists);
		return proxy(Group.class, (m, a) -> switch (m) {
			case "getCachedData" -> cachedData(() -> metaData);
			default -> unsupported(m);
		});
	}

	private User user(Player player) {
		String primary = groups.keySet().stream().filter(g -> player.hasPermission("group." + g)).findFirst()
				.orElse("default");
		List<Node> nodes = transientNodes.computeIfAbsent(player.getUniqueId(), id -> new CopyOnWriteArrayList<>());
		NodeMap transientData = proxy(NodeMap.class, (m, a) -> switch (m) {
			// Here add and remove return null, where LuckPerms returns a DataMutateResult.
			case "add" -> { nodes.add((Node) a[0]); yield null; }
			case "remove" -> { nodes.remove((Node) a[0]); yield null; }
			default -> unsupported(m);
		});
		return proxy(User.class, (m, a) -> switch (m) {
			case "getPrimaryGroup" -> primary;
			case "transientData" -> transientData;
			case "getCachedData" -> cachedData(() -> {
				CachedMetaData base = group(primary).getCachedData().getMetaData(null);
				Map<String, List<String>> meta = new LinkedHashMap<>(base.getMeta());
				nodes.stream().filter(n -> n instanceof MetaNode).map(n -> (MetaNode) n)
						.forEach(n -> meta.put(n.getMetaKey(), List.of(n.getMetaValue())));
				// A transient prefix or suffix always wins over the group's here, whatever its
				// priority; LuckPerms compares priorities across the user's own nodes and its
				// groups' nodes.
				return metaData(highest(nodes, n -> n instanceof PrefixNode, base.getPrefix()),
						highest(nodes, n -> n instanceof SuffixNode, base.getSuffix()), meta);
			});
			default -> unsupported(m);
		});
	}

	/** The value of the highest-priority node of a kind, else the fallback. */
	private static String highest(List<Node> nodes, Predicate<Node> kind, String fallback) {
		return nodes.stream().filter(kind).map(n -> (ChatMetaNode<?, ?>) n)
				.max(Comparator.comparingInt(ChatMetaNode::getPriority)).map(ChatMetaNode::getMetaValue).orElse(fallback);
	}

	/** Cached data whose meta is worked out on each call, so invalidate has nothing to drop. */
	private static CachedDataManager cachedData(Supplier<CachedMetaData> meta) {
		return proxy(CachedDataManager.class, (m, a) -> switch (m) {
			case "getMetaData" -> meta.get();
			case "invalidate" -> null;
			default -> unsupported(m);
		});
	}

	private static CachedMetaData metaData(String prefix, String suffix, Map<String, List<String>> meta) {
		return proxy(CachedMetaData.class, (m, a) -> switch (m) {
			case "getPrefix" -> prefix;
			case "getSuffix" -> suffix;
			case "getMeta" -> meta;
			default -> unsupported(m);
		});
	}

	/** A node builder: prefix, suffix or value set the value; build gives the node. */
	private static <B> B builder(Class<B> builderType, Class<? extends Node> nodeType) {
		Map<String, Object> values = new HashMap<>();
		Object[] self = new Object[1];
		self[0] = proxy(builderType, (m, a) -> switch (m) {
			case "prefix", "suffix", "value" -> { values.put("value", a[0]); yield self[0]; }
			case "key", "priority" -> { values.put(m, a[0]); yield self[0]; }
			case "build" -> proxy(nodeType, (m2, a2) -> switch (m2) {
				case "getMetaValue" -> values.get("value");
				case "getMetaKey" -> values.get("key");
				case "getPriority" -> values.get("priority");
				default -> unsupported(m2);
			});
			default -> unsupported(m);
		});
		return builderType.cast(self[0]);
	}

	private static Object unsupported(String method) {
		throw new UnsupportedOperationException("LuckPerms stand-in does not answer " + method);
	}

	/** An instance of the interface whose calls go to answer; equality is identity. */
	private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return type.cast(java.lang.reflect.Proxy.newProxyInstance(LuckPermsStandin.class.getClassLoader(),
				new Class<?>[] { type }, (self, method, args) -> switch (method.getName()) {
					// Built nodes are thus equal only to themselves, so removing a node needs the
					// same object that was added, unlike LuckPerms, whose nodes are equal by
					// value.
					case "equals" -> self == args[0];
					case "hashCode" -> System.identityHashCode(self);
					case "toString" -> type.getSimpleName();
					default -> answer.apply(method.getName(), args);
				}));
	}
}
