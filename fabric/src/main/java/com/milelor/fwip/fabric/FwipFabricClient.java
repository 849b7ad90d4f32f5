/*
 * Sets up the client side in order: the network client before FwipClient.init, then portal hooks,
 * client events and dev checks. Last come the optional integrations, which are touched only when
 * their mod is present.
 */
package com.milelor.fwip.fabric;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.test.ClientTestRunner;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.fabric.client.FabricClientEvents;
import com.milelor.fwip.fabric.client.FabricDevChecks;
import com.milelor.fwip.fabric.client.FabricNetworkClient;
import com.milelor.fwip.fabric.compat.FwipModMenu;
import com.milelor.fwip.fabric.compat.GeckoLibFabric;
import com.milelor.fwip.fabric.portal.FabricPortalClientHooks;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipPlatform;

import net.fabricmc.api.ClientModInitializer;

/**
 * Fabric 客户端入口：初始化客户端网络与通用客户端逻辑，注册传送门钩子、客户端事件与开发检查，
 * 并按已加载的模组接入兼容。
 */
public final class FwipFabricClient implements ClientModInitializer {
  @Override
  public void onInitializeClient() {
    FabricNetworkClient.init();
    FwipClient.init();
    FabricPortalClientHooks.register();
    FabricClientEvents.register();
    FabricDevChecks.register();
    // 装有 Mod Menu 时登记其配置界面入口。
    if (FwipPlatform.INSTANCE.isModLoaded("modmenu")) {
      // This maps the "modmenu" loader entry in ClientTestRunner to a function that builds the
      // config screen from a parent screen.
      ClientTestRunner.addLoaderEntry("modmenu", parent -> FwipModMenu.configScreen(parent));
    }
    // 装有 GeckoLib 时接入其 Fabric 侧支持。
    if (FwipPlatform.INSTANCE.isModLoaded("geckolib")) {
      // GeckoLib setup goes through FwipCompat.guarded under the "geckolib" key instead of being
      // called directly.
      FwipCompat.guarded("geckolib", () -> GeckoLibFabric.init());
    }
    // Logs the concrete FwipClientHooks implementation once client setup has finished.
    Fwip.LOGGER.info("Fwip client ready: client hooks {}", FwipClientHooks.INSTANCE.getClass().getSimpleName());
  }
}
