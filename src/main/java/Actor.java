/**
 * 场景中的角色: 主角 Hero 与战斗单位 Combatant 的基类.
 */
public abstract class Actor {
}
