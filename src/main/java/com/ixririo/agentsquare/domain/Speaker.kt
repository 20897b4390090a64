package com.ixririo.agentsquare.domain

/**
 * 一条消息的说话人。
 *
 * - [ZACK] —— 用户输入
 * - [AGENT] —— agent 回复
 */
enum class Speaker { ZACK, AGENT }
