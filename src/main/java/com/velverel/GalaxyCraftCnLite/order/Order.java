package com.velverel.GalaxyCraftCnLite.order;

import dorvezo.pulsar.effection.Effection;

/**
 * 命令基类
 * <p>携带数据尽量封装为属性传入控制</p>
 *
 */
public abstract class Order extends Effection {
}
