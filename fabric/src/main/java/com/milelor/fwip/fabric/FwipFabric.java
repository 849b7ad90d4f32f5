/*
 * Starts the mod on both sides in a fixed order: entity data attachments first, then the shared
 * Fwip.init, then the Fabric server hooks, reload listeners and configuration handshake. It then
 * adds both custom recipe serializers to Fabric's recipe sync.
 */
package com.milelor.fwip.fabric;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.fabric.platform.FabricEntityDataAttachment;
import com.milelor.fwip.platform.FwipEvents;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.FwipPlatform;
import com.milelor.fwip.platform.FwipRegistry;
import com.milelor.fwip.recipe.DartShapedRecipe;
import com.milelor.fwip.recipe.DartShapelessRecipe;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.recipe.v1.sync.RecipeSynchronization;

/**
 * Fabric 入口：初始化实体数据附件与通用逻辑，注册服务端事件、重载监听器和配置阶段握手，
 * 并把 shaped/shapeless 两种配方序列化器加入 Fabric 的配方同步。
 */
public final class FwipFabric implements ModInitializer {
  @Override
  public void onInitialize() {
    FabricEntityDataAttachment.init();
    Fwip.init();
    FabricServerEvents.register();
    FabricServerEvents.registerServerReloadListeners();
    FabricConfigHandshake.register();
    RecipeSynchronization.synchronizeRecipeSerializer(DartShapedRecipe.SERIALIZER);
    RecipeSynchronization.synchronizeRecipeSerializer(DartShapelessRecipe.SERIALIZER);

    // Logs the concrete class behind each platform singleton, which shows which implementation
    // each service resolved to at startup.
    Fwip.LOGGER.info(
      "Fwip on {}: platform {}, registry {}, network {}, events {}",
      FwipPlatform.INSTANCE.loaderName(),
      FwipPlatform.INSTANCE.getClass().getSimpleName(),
      FwipRegistry.INSTANCE.getClass().getSimpleName(),
      FwipNetwork.INSTANCE.getClass().getSimpleName(),
      FwipEvents.INSTANCE.getClass().getSimpleName()
    );
  }
}
