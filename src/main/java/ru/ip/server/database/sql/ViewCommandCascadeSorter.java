/*
 * Orders the create commands for a set of relations so that each command comes after the commands
 * of the relations it refers to. The constructor builds three maps in a fixed order, each from the
 * one before: relation name to command, then name to the other names found as text inside its
 * command, then the dependency-first ordering. getSortedByCascadeCommands returns the values of
 * that last map.
 */
package ru.ip.server.database.sql;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.ip.server.database.meta.RelationDefinition;

public class ViewCommandCascadeSorter {

	private final Map<String, String> viewNameToCommandMap;
	private final Map<String, List<String>> viewNameToDependViewNamesMap;
	private final Map<String, String> cascadeViewNameToCommandMap;

	public ViewCommandCascadeSorter(List<RelationDefinition> dependRelations) {
		this.viewNameToCommandMap = createViewNameToCommandMap(dependRelations);
		this.viewNameToDependViewNamesMap = createViewNameToDependViewNamesMap();
		this.cascadeViewNameToCommandMap = createCascadeViewNameToCommandMap();
	}

	public Collection<String> getSortedByCascadeCommands() {
		return cascadeViewNameToCommandMap.values();
	}

	/**
	 * Relations repeating a name are dropped after the first, which keeps Collectors.toMap from
	 * failing on a duplicate key.
	 */
	private Map<String, String> createViewNameToCommandMap(List<RelationDefinition> dependRelations) {
		return Collections.unmodifiableMap(
				dependRelations.stream()
						.filter(distinctByKey(RelationDefinition::getRelName))
						.collect(Collectors.toMap(RelationDefinition::getRelName, DDLEngine::generateCreateRelationCommand))
		);
	}

	/**
	 * The returned predicate is stateful: it accepts an element only the first time its key is
	 * seen, so each predicate serves a single stream.
	 */
	private <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
		Set<Object> seen = ConcurrentHashMap.newKeySet();
		return t -> seen.add(keyExtractor.apply(t));
	}

	/**
	 * A dependency is found by plain substring search: view B counts for A when B's name occurs
	 * anywhere in A's command text.
	 */
	private Map<String, List<String>> createViewNameToDependViewNamesMap() {
		return Collections.unmodifiableMap(
				viewNameToCommandMap.entrySet().stream()
					.collect(
						Collectors.toMap(
							Map.Entry::getKey,
							e -> viewNameToCommandMap.keySet().stream()
									.filter(s -> !s.equals(e.getKey()))
									.filter(s -> e.getValue().contains(s))
									.collect(Collectors.toList())
								)
						).entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
		);
	}

	/**
	 * Visits every view depth first, and the LinkedHashMap keeps insertion order so that
	 * dependencies precede dependents; the starting order follows the unordered key set.
	 */
	private Map<String, String> createCascadeViewNameToCommandMap() {
		LinkedHashMap<String, String> commands = new LinkedHashMap<>();
		viewNameToDependViewNamesMap.keySet().forEach(v -> cascadeCheckAndAddCommand(v, commands));
		return Collections.unmodifiableMap(commands);
	}

	/**
	 * Example: A's command selects from B and B's command names no other view. Visiting A first
	 * recurses into B and adds B, then adds A, giving B then A. Each call recurses into every
	 * missing dependency before adding its own entry, so the dependency names must not form a
	 * cycle.
	 */
	private void cascadeCheckAndAddCommand(String viewName, LinkedHashMap<String, String> commands) {

		if (!commands.keySet().containsAll(viewNameToDependViewNamesMap.get(viewName))) {

			viewNameToDependViewNamesMap.get(viewName).stream()
					.filter(v -> !commands.containsKey(v))
					.filter(v -> viewNameToDependViewNamesMap.get(viewName).contains(v))
					.collect(Collectors.toList())
					.forEach(v -> cascadeCheckAndAddCommand(v, commands));
		}

		// A view already added by an earlier recursion keeps its first position.
		if (!commands.containsKey(viewName)) {
			commands.put(viewName, viewNameToCommandMap.get(viewName));
		}
	}

 }
