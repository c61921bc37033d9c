package cn.ixvolia.photoimaging.base.ibase;

/**
 * View基类
 * 
 */
public interface IView {
}
