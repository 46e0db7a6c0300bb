/*
 * Serializable data holder for one ranking row: the role's id and name, rank, online flag, and
 * nested stats and game objects. Fields are public and mutable, and the nested classes are
 * Serializable as well so the whole entry can be serialized.
 */
package cn.m4399.operate.api;

import java.io.Serializable;

public class RankEntry implements Serializable {
    public String roleId;
    public String roleName;
    public int rank;
    public boolean online;
    public RankStats stats;
    public RankGame game;

    public static class RankGame implements Serializable {
        public String gameId;
        public String gameName;
    }

    public static class RankStats implements Serializable {
        public int wins;
        public int losses;
    }
}
