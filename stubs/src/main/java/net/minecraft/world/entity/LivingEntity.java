// Stand-in for Minecraft, written from this project's calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private int lastHurtMobTimestamp;
    private boolean jumping;

    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public float f_20900_, f_20901_, f_20902_;
    public int f_20916_;
    /** dead: set once the entity has died (the host's respawn clears it). */
    public boolean f_20890_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Only these four attributes exist in this stub, so any other makes m_21051_ return null,
        // where Minecraft fills the map from the type's default attributes.
        attributes.put(Attributes.f_22276_, new AttributeInstance(Attributes.f_22276_));
        attributes.put(Attributes.f_22279_, new AttributeInstance(Attributes.f_22279_));
        attributes.put(Attributes.f_22284_, new AttributeInstance(Attributes.f_22284_));
        attributes.put(Attributes.f_22285_, new AttributeInstance(Attributes.f_22285_));
        this.health = m_21233_();
    }

    @Override
    public void m_8119_() {
        // Forge posts LivingTickEvent first; a cancelled one skips the tick.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) f_20916_--;
        effects.values().removeIf(effect -> !effect.m_19552_(this));
    }

    // --- rotation
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }
    public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }
    @Override public float m_6080_() { return f_20885_; }
    public void m_6862_(boolean jumping) { this.jumping = jumping; }

    // --- health
    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }
    public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }
    public void m_5634_(float amount) { if (health > 0.0F) m_21153_(health + amount); }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    public LivingEntity m_21232_() { return lastHurtByMob; }

    /**
     * hurt, with Forge's events: LivingAttackEvent (cancelling stops it), LivingHurtEvent and LivingDamageEvent
     * (cancelling either drops the damage); the attacker is remembered, health falls, and at 0 the entity dies.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (!super.m_6469_(source, amount) || m_9236_().f_46443_ || m_21224_()) return false;
        net.minecraftforge.eventbus.api.IEventBus bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
        if (bus.post(new net.minecraftforge.event.entity.living.LivingAttackEvent(this, source, amount))) return false;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
            attacker.lastHurtMobTimestamp = attacker.f_19797_;
        }
        net.minecraftforge.event.entity.living.LivingHurtEvent hurt = new net.minecraftforge.event.entity.living.LivingHurtEvent(this, source, amount);
        if (bus.post(hurt) || hurt.getAmount() <= 0.0F) return true;
        net.minecraftforge.event.entity.living.LivingDamageEvent damage = new net.minecraftforge.event.entity.living.LivingDamageEvent(this, source, hurt.getAmount());
        if (bus.post(damage) || damage.getAmount() <= 0.0F) return true;
        // Unlike Minecraft, no armour, absorption or hurt cooldown reduces the damage here, and no
        // knockback follows.
        m_21153_(health - damage.getAmount());
        f_20916_ = 10;
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /**
     * die: Forge's LivingDeathEvent (cancelling keeps the entity from dying), then the death loot is captured
     * (dropEquipment) and posted in LivingDropsEvent; unless that is cancelled the drops join the level.
     */
    public void m_6667_(DamageSource source) {
        if (f_20890_ || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDeathEvent(this, source))) return;
        f_20890_ = true;
        if (m_9236_().f_46443_) return;
        captureDrops(new java.util.ArrayList<>());
        // Only dropEquipment runs here; Minecraft's death also rolls the loot table and drops
        // experience.
        m_5907_();
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops = captureDrops(null);
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops))) {
            for (net.minecraft.world.entity.item.ItemEntity drop : drops) m_9236_().m_7967_(drop);
        }
    }

    /** dropEquipment: what the entity drops on death besides its loot (players: their inventory). */
    protected void m_5907_() { }
    public int m_21213_() { return lastHurtByMobTimestamp; }
    public int m_21215_() { return lastHurtMobTimestamp; }
    public boolean m_5803_() { return false; }
    public int m_6062_() { return 300; }
    /**
     * Unlike Minecraft, this stub casts no ray through blocks and only checks that both entities
     * are in the same level.
     */
    public boolean m_142582_(Entity other) { return other.m_9236_() == m_9236_(); }

    // --- effects and attributes
    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.m_19544_());
        // This stub replaces the old instance outright unless it is both at least as long and at
        // least as strong, where Minecraft merges the two and posts Forge's applicable event.
        if (old != null && old.m_19557_() >= effect.m_19557_() && old.m_19564_() >= effect.m_19564_()) return false;
        effects.put(effect.m_19544_(), effect);
        if (effect.m_19544_() == net.minecraft.world.effect.MobEffects.f_19609_) m_6842_(true);
        return true;
    }
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); }
    public Collection<MobEffectInstance> m_21220_() { return effects.values(); }
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.get(attribute); }

    // --- equipment
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
}
