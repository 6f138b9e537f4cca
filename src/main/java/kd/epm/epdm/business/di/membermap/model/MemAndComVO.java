/*
 * Collects the dimensions of both sides of a member mapping as Node values in two lists.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.util.ArrayList;
import java.util.List;

/** The dimensions of a member mapping: target-system and source-system nodes. */
public class MemAndComVO {

    /**
     * Both lists start empty, and the getters hand out the lists themselves, so callers fill them
     * by adding to what they get.
     */
    private List<Node> targetPro = new ArrayList<>();
    private List<Node> sourcePro = new ArrayList<>();

    public List<Node> getTargetPro() {
        return targetPro;
    }

    public List<Node> getSourcePro() {
        return sourcePro;
    }

    /** One dimension of a side: its number, name and member entity. */
    public static class Node {
        private final String number;
        private final String name;
        private final String entity;

        /**
         * The values are final, so a node cannot change once built.
         */
        public Node(String number, String name, String entity) {
            this.number = number;
            this.name = name;
            this.entity = entity;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getEntity() {
            return entity;
        }
    }
}
