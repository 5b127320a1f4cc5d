/*
 * Defines how votes combine, with per-constant logic for the overall status of a transition across
 * its access rules; TransitionAccess also reads the constant to judge a single group. MAJORITY and
 * ALL compare a vote score from getVoteScore with a threshold. ANY authorizes as soon as one rule
 * reports AUTHORIZED.
 */
package ru.ip.server.logic.workflow;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public enum TransitionStrategy {

    MAJORITY {
        @Override
        AuthorizationStatus calculateOverallAuthorizationStatus(List<TransitionAccess> transitionAccessList, EntityDTO entity) {
            double voteScore = getVoteScore(transitionAccessList, entity);
            // A score of exactly 0.5 passes, for example when 2 of 4 rules are no longer waiting.
            return voteScore >= 0.5 ? AuthorizationStatus.AUTHORIZED : AuthorizationStatus.PENDING;
        }
    },
    ALL {
        @Override
        AuthorizationStatus calculateOverallAuthorizationStatus(List<TransitionAccess> transitionAccessList, EntityDTO entity) {
            double voteScore = getVoteScore(transitionAccessList, entity);
            return voteScore == 1 ? AuthorizationStatus.AUTHORIZED : AuthorizationStatus.PENDING;
        }
    },
    ANY {
        @Override
        AuthorizationStatus calculateOverallAuthorizationStatus(List<TransitionAccess> transitionAccessList, EntityDTO entity) {
            for (TransitionAccess transitionAccess : transitionAccessList) {
                if (transitionAccess.getAuthorizationStatus(entity) == AuthorizationStatus.AUTHORIZED) {
                    return AuthorizationStatus.AUTHORIZED;
                }
            }
            return AuthorizationStatus.PENDING;
        }
    },

    ;

    /**
     * Matches the constant name ignoring case. Null or unknown text throws rather than returning a
     * default.
     */
    public static TransitionStrategy fromString(String inpType){
        if (inpType != null){
            for (TransitionStrategy transitionStrategy : TransitionStrategy.values()){
                if (inpType.equalsIgnoreCase(transitionStrategy.name()))
                    return transitionStrategy;
            }
        }
        throw new IllegalArgumentException("No TransitionStrategy with text " + inpType + " found");
    }

    abstract AuthorizationStatus calculateOverallAuthorizationStatus(List<TransitionAccess> transitionAccessList, EntityDTO entity);


    /**
     * Share of access rules that have no waiting row for the entity: (size - waiting) / size.
     * Example: 4 rules with 1 waiting give 0.75, which is enough for MAJORITY but not for ALL. An
     * empty list scores 1, so MAJORITY and ALL then authorize.
     */
    private static double getVoteScore(List<TransitionAccess> transitionAccessList, EntityDTO entity) {
        if (CommonUtils.isEmpty(transitionAccessList)) {
            return 1d;
        }
        int accessListSize = transitionAccessList.size();
        List<Integer> accessIds = transitionAccessList.stream()
                .map(TransitionAccess::getTransitionAccessId)
                .collect(Collectors.toList());

        Integer waitingCount = QueryUtils.select()
                .from("entitytransitionwait")
                .where("transitionAccessId in (:_a_ids) and entityTypeId=:_et_id and entityId=:_e_id")
                .bind("_a_ids", accessIds)
                .bind("_et_id", entity.getEntityTypeId())
                .bind("_e_id", entity.getId())
                .getCount();
        // Multiplying by 1d forces floating-point division; integer division would give 0 for any
        // partial result.
        return 1d * (accessListSize - waitingCount) / accessListSize;
    }
}
